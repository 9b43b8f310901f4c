package com.google.android.gms.auth.api.signin;

/** Stand-in for the outcome of a sign-in: the account, or none when cancelled. */
public final class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
