package com.norleren.gl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norleren.gl.session.ExtensionsKt;

/**
 * The launcher. It shows nothing itself: it opens the screen the app's state calls for and
 * finishes. The consent screen comes first while ConsentActivity.Companion.isEuUser says it is
 * still owed (it checks the stored consent flag); then KGL's family state decides: -2 nobody is
 * signed in (AuthActivity), -1 signed in without a family (FamilyActivity), 0 the family is known
 * (MainActivity). LinkHandler extends it to read an invite link first.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next;
        if (ConsentActivity.Companion.isEuUser(this)) {
            next = ConsentActivity.class;
        } else {
            int state = ExtensionsKt.getKglFromActivity(this).getFamilyState();
            if (state >= 0) next = MainActivity.class;
            else if (state == -1) next = FamilyActivity.class;
            else next = AuthActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
