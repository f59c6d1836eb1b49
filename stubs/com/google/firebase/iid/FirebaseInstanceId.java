// Stand-in for Firebase Instance ID (not served here): plain stand-in. This install's token is made once and kept
// in the app's SharedPreferences; when it is made, the app's FirebaseInstanceIdService (the service declared for
// action com.google.firebase.INSTANCE_ID_EVENT) is started so that its onTokenRefresh runs.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    static final String ACTION = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 11; i++) id.append(TOKEN_CHARS.charAt(random.nextInt(64)));
            id.append(':');
            for (int i = 0; i < 140; i++) id.append(TOKEN_CHARS.charAt(random.nextInt(64)));
            token = id.toString();
            prefs.edit().putString("token", token).commit();
            try {
                context.startService(new Intent(ACTION).setPackage(context.getPackageName()));
            } catch (RuntimeException e) {
                Log.w("FirebaseInstanceId", "Could not start the token service", e);
            }
        }
        return token;
    }
}
