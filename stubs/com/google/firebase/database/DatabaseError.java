// Stand-in for Firebase Realtime Database's DatabaseError: a plain in-memory stand-in, not the real service.
// The in-memory database never cancels a listener, so nothing makes one; callers only name the type.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
