// Stand-in for Firebase Realtime Database's DatabaseException: a plain in-memory stand-in, not the real service.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
