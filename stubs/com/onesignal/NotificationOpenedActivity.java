// Replacement for OneSignal SDK 3.x (not served here): the target of a tap on a notification OneSignal displayed;
// hands it to the app's NotificationOpenedHandler (or opens the launcher activity) and closes.
package com.onesignal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenedActivity extends Activity {
    static final String EXTRA_PAYLOAD = "onesignal_payload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String raw = getIntent().getStringExtra(EXTRA_PAYLOAD);
        try {
            if (raw != null) OneSignal.opened(getApplicationContext(), new OSNotificationPayload(new JSONObject(raw)));
        } catch (JSONException e) {
            Log.e("OneSignal", "Bad payload", e);
        }
        finish();
    }
}
