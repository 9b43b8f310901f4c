package com.google.firebase.auth;

/** Stand-in for a sign-in failure with its error code, e.g. ERROR_WRONG_PASSWORD. */
public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
