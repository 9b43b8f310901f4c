package com.google.firebase.auth;

/** Stand-in for a signed-in account: its id, its e-mail (none when anonymous). */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private final boolean anonymous;

    FirebaseUser(String uid, String email, boolean anonymous) {
        this.uid = uid;
        this.email = email;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
