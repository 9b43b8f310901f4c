package com.google.firebase.auth;

/** Stand-in for a Google credential; the Google sign-in stand-in's ID token is the account e-mail. */
final class GoogleAuthCredential extends AuthCredential {
    final String email;

    GoogleAuthCredential(String idToken) {
        // The ID token is kept as the account e-mail, while the real credential keeps the token
        // itself.
        this.email = idToken;
    }
}
