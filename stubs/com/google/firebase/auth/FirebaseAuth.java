// Stand-in for Firebase Authentication (not served here): plain stand-in, no server. This install has one user
// whose uid is made on its first sign-in and kept in the app's SharedPreferences; anonymous and credential sign-in
// (Google, Facebook) both sign that user in, and the first sign-in of the install reports a new user.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        return prefs().getBoolean("signedIn", false) ? new FirebaseUser() : null;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        return signIn();
    }

    public void signOut() {
        prefs().edit().putBoolean("signedIn", false).apply();
    }

    private synchronized Task<AuthResult> signIn() {
        SharedPreferences prefs = prefs();
        boolean newUser = prefs.getString("uid", null) == null;
        SharedPreferences.Editor editor = prefs.edit();
        if (newUser) {
            SecureRandom random = new SecureRandom();
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            editor.putString("uid", uid.toString());
        }
        editor.putBoolean("signedIn", true).commit();
        return Tasks.forResult(new AuthResult(new FirebaseUser(), new AdditionalUserInfo(newUser)));
    }
}
