package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in, a sign-in service. The account picker's answer comes from the
 * system property google.signin.account (an e-mail address): when it is set the sign-in succeeds
 * with that account, otherwise it reports cancelled.
 */
public final class GoogleSignInApi {

    public static final String ACCOUNT_PROPERTY = "google.signin.account";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Ignores data and reads the system property; the real call parses the picker's result
        // intent.
        String email = System.getProperty(ACCOUNT_PROPERTY);
        return new GoogleSignInResult(email == null || email.isEmpty() ? null : new GoogleSignInAccount(email));
    }

    public void signOut(GoogleApiClient client) {
    }
}
