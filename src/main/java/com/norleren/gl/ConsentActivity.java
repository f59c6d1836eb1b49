/*
 * Collects the user's consent to analytics and crash reporting. When the screen opens, both are
 * switched off in the stored preferences and in the Firebase SDKs, so nothing is collected while
 * it is showing. Pressing agree applies the two checkbox choices, records that consent was shown
 * and moves on to SplashScreen. isEuUser decides from the SIM country whether a user still needs
 * to see this screen.
 */
package com.norleren.gl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import java.util.Set;

import kotlin.Pair;
import kotlin.collections.SetsKt;

import org.jetbrains.anko.ServicesKt;
import org.jetbrains.anko.internals.AnkoInternals;

public final class ConsentActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();
    /**
     * Lowercase two-letter country codes, matched exactly against the SIM country ISO code.
     */
    private static final Set<String> euCountryCodes = SetsKt.setOf("at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb");

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns true only when consent has not yet been recorded and the SIM country is in the
         * set. For example, "fr" gives true before agreeing and false after, while "us" or a null
         * country gives false.
         */
        public final boolean isEuUser(Context ctx) {
            if (UserData.INSTANCE.getConsentShown()) {
                return false;
            }
            // Based on the SIM card, not on the device locale or the network location.
            String country = ServicesKt.getTelephonyManager(ctx).getSimCountryIso();
            if (country == null) {
                return false;
            }
            if (ConsentActivity.euCountryCodes.contains(country)) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        // Both default to off until the user agrees, so leaving without agreeing keeps collection
        // disabled.
        UserData.INSTANCE.setAnalyticsEnabled(false);
        UserData.INSTANCE.setCrashReportingEnabled(false);
        ExtensionsKt.getFirebaseAnalytics((Context) this).setAnalyticsCollectionEnabled(false);
        FirebaseCrash.setCrashCollectionEnabled(false);
        ((TextView) findViewById(R.id.privacy_policy)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the policy page in whatever app handles the view intent.
                ConsentActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacy_policy.html")));
            }
        });
        ((TextView) findViewById(R.id.terms_of_use)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ConsentActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/terms_of_use.html")));
            }
        });
        ((Button) findViewById(R.id.agree_btn)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                View analyticsBox = ConsentActivity.this.findViewById(R.id.analytics);
                // An unchecked box keeps the matching collection off.
                UserData.INSTANCE.setAnalyticsEnabled(((AppCompatCheckBox) analyticsBox).isChecked());
                View crashReportsBox = ConsentActivity.this.findViewById(R.id.crash_reports);
                UserData.INSTANCE.setCrashReportingEnabled(((AppCompatCheckBox) crashReportsBox).isChecked());
                ExtensionsKt.getFirebaseAnalytics((Context) ConsentActivity.this).setAnalyticsCollectionEnabled(UserData.INSTANCE.getAnalyticsEnabled());
                FirebaseCrash.setCrashCollectionEnabled(UserData.INSTANCE.getCrashReportingEnabled());
                // Setting this flag makes isEuUser return false from now on.
                UserData.INSTANCE.setConsentShown(true);
                AnkoInternals.internalStartActivity(ConsentActivity.this, SplashScreen.class, new Pair[0]);
                // Finishing removes this screen from the back stack, so pressing back from
                // SplashScreen does not return here.
                ConsentActivity.this.finish();
            }
        });
    }
}
