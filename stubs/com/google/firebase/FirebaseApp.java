// Stand-in for Firebase core (not served here): holds the application context the other Firebase stand-ins keep
// their state under. The app hands it over through its first Firebase call that takes a Context
// (FirebaseAnalytics.getInstance(context) in KGL.onCreate); initialising also makes this install's Instance ID
// token, as the real SDK does at start.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean created;
        synchronized (FirebaseApp.class) {
            created = instance == null || instance.context != app;
            if (created) instance = new FirebaseApp(app);
        }
        if (created) FirebaseInstanceId.getInstance().getToken();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
