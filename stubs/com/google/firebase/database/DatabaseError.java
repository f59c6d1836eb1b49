// Stand-in for Firebase Realtime Database's DatabaseError (not served here). The in-memory database has no security
// rules and no network, so nothing it does fails with one; the type is what listeners and CompletionListeners take.
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
