package com.google.firebase.auth;

/** Stand-in for the Google provider: turns a Google ID token into a credential. */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The accessToken is ignored here, while the real provider's credential keeps both tokens.
        return new GoogleAuthCredential(idToken);
    }
}
