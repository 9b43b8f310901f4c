package com.google.firebase.auth;

/** Stand-in for a credential of another sign-in provider. */
public abstract class AuthCredential {
}
