// Stand-in for the Play Store purchase screen (not served here): nothing is bought here; it ends at once with
// RESULT_CANCELED and RESPONSE_CODE 1 (BILLING_RESPONSE_RESULT_USER_CANCELED).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FakeBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
