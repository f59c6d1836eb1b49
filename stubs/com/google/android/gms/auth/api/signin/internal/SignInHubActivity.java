// Stand-in for Google Sign-In's sign-in screen (play-services-auth, not served here): returns RESULT_OK with this
// install's account at once: an opaque id token made from an id kept in the app's SharedPreferences.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_SIGNED_IN = "signedIn";
    public static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("GoogleSignIn", Context.MODE_PRIVATE);
        String accountId = prefs.getString("account_id", null);
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            prefs.edit().putString("account_id", accountId).commit();
        }
        Intent result = new Intent().putExtra(EXTRA_SIGNED_IN, true);
        if (getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
            result.putExtra(EXTRA_ID_TOKEN, "google-id-token:" + accountId);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
