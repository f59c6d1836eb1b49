/*
 * Places a phone call to the number in the "phone" extra after asking for CALL_PHONE permission,
 * then closes itself whether or not permission was granted.
 */
package com.norleren.gl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import gl.kid.alert.R;

import org.jetbrains.anko.IntentsKt;

public final class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asked on every start; 723 is only the request code echoed back to
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 723);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // call the number from the intent once the call permission is granted
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String phone = getIntent().getStringExtra("phone");
            IntentsKt.makeCall(this, phone);
        }
        // An empty result array, as from an interrupted request, counts as denied and also ends
        // here.
        finish();
    }
}
