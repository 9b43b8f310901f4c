package com.google.firebase.database;

/** Stand-in for the exception thrown on data that cannot be stored or converted. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
