// Stand-in for Firebase Realtime Database's ValueEventListener (not served here). A plain Java interface without
// nullness annotations: the app overrides it with nullable and with non-null parameters.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
