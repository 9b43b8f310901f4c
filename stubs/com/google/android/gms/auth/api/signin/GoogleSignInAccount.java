package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for a signed-in Google account; its ID token is its e-mail, as Firebase Auth's stand-in expects. */
public final class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Returns the e-mail, not the real signed ID token.
     */
    public String getIdToken() {
        return email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
