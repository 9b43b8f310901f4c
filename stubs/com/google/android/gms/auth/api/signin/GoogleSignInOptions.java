package com.google.android.gms.auth.api.signin;

/** Stand-in for the sign-in options; the stand-in sign-in needs none of them. */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Ignored here; in the real SDK this option makes accounts carry an ID token.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
