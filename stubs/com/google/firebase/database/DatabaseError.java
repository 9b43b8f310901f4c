package com.google.firebase.database;

/** Stand-in for a database error; the in-memory tree never cancels a listener, so none is made. */
public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
