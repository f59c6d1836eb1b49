// Stand-in for Firebase Realtime Database's DatabaseException (not served here): thrown for invalid paths and
// values that can't be mapped, and made by DatabaseError.toException().
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
