// Stand-in for Firebase Authentication's FirebaseUser (not served here): this install's user, its profile kept in
// the app's SharedPreferences (see FirebaseAuth).
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    FirebaseUser() {
    }

    public String getUid() {
        return FirebaseAuth.prefs().getString("uid", null);
    }

    public String getDisplayName() {
        return FirebaseAuth.prefs().getString("displayName", null);
    }

    public Uri getPhotoUrl() {
        String photo = FirebaseAuth.prefs().getString("photoUrl", null);
        return photo == null ? null : Uri.parse(photo);
    }

    /**
     * Saved to this device only, and the returned Task is already complete, while Firebase
     * completes it only after the server answers.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        SharedPreferences.Editor editor = FirebaseAuth.prefs().edit();
        if (request.displayNameSet) editor.putString("displayName", request.getDisplayName());
        if (request.photoUriSet) {
            editor.putString("photoUrl", request.getPhotoUri() == null ? null : request.getPhotoUri().toString());
        }
        editor.apply();
        return Tasks.forResult(null);
    }
}
