/*
 * Signs the user in to Firebase anonymously, with Facebook or with Google, then routes them onward
 * once sign-in completes. Every path ends in a Firebase sign-in task whose completion comes back
 * to onComplete. That method copies the uid and display name onto the shared session member and
 * resets its family state. New accounts go straight to FamilyActivity with history recording
 * switched off; returning accounts first read their stored record through DbListener, which then
 * opens FamilyActivity. A loading spinner is shown while a Firebase sign-in runs and is hidden
 * again only on failure.
 */
package com.norleren.gl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.backend.UserData;
import com.norleren.gl.model.Member;
import com.wang.avi.AVLoadingIndicatorView;

import gl.kid.alert.R;

import java.util.Collection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class AuthActivity extends AppCompatActivity implements FacebookCallback, OnCompleteListener<AuthResult> {
    /**
     * Receives Facebook login results; onActivityResult forwards non-Google results here so the
     * callback registered in onCreate fires.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Looks up the spinner view on first use and caches it. Every use comes after onCreate has set
     * the layout, so the lookup finds the view.
     */
    private final Lazy aviDelegate;

    private final AVLoadingIndicatorView getAvi() {
        Lazy lazy = this.aviDelegate;
        return (AVLoadingIndicatorView) lazy.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Routes Facebook outcomes to onSuccess, onCancel and onError until onDestroy unregisters
        // them.
        LoginManager.getInstance().registerCallback(this.callbackManager, (FacebookCallback) this);
    }

    public final void anonAuth(View v) {
        // This listener is tied to the activity and dropped when it stops. The other sign-ins use
        // an unscoped one.
        getAuth().signInAnonymously().addOnCompleteListener((Activity) this, (OnCompleteListener<AuthResult>) this);
        getAvi().setVisibility(View.VISIBLE);
        getAvi().show();
    }

    public final void facebookAuth(View v) {
        // Only the public profile is requested; the outcome comes back through onActivityResult
        // and the callback manager.
        LoginManager.getInstance().logInWithReadPermissions((Activity) this, (Collection<String>) CollectionsKt.listOf("public_profile"));
    }

    public final void googleAuth(View v) {
        // The ID token requested here is what the Firebase Google credential is built from after
        // the sign-in screen returns.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(signInClient.getSignInIntent(), 509);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 509 is the Google sign-in request; every other result belongs to the Facebook login
        if (requestCode == 509) {
            Task<GoogleSignInAccount> completedTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled; that
                // case is only logged, and no spinner is shown.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                AuthCredential authCredential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                getAuth().signInWithCredential(authCredential).addOnCompleteListener((OnCompleteListener<AuthResult>) this);
                getAvi().setVisibility(View.VISIBLE);
                getAvi().show();
            } catch (ApiException ae) {
                Log.w("AuthActivity", "Google sign in failed", ae);
            }
        } else {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(this.callbackManager);
    }

    @Override
    public void onError(FacebookException error) {
        Log.wtf("FacebookAuth", error);
    }

    @Override
    public void onSuccess(Object obj) {
        handleLoginResult((LoginResult) obj);
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in, leaving the
     * outcome to onComplete.
     */
    public void handleLoginResult(LoginResult result) {
        AccessToken accessToken = result.getAccessToken();
        AuthCredential authCredential = FacebookAuthProvider.getCredential(accessToken.getToken());
        getAuth().signInWithCredential(authCredential).addOnCompleteListener((OnCompleteListener<AuthResult>) this);
        getAvi().setVisibility(View.VISIBLE);
        getAvi().show();
    }

    /**
     * Reads /users/<id> once, where the id is the session member's id that onComplete has just set
     * to this user's uid; the usr argument itself is not read. keepSynced keeps the path cached
     * locally until DbListener turns it off after the read.
     */
    private final void loadUserFamily(FirebaseUser usr) {
        DatabaseReference ref = DatabaseManager.instance.getReference().child("/users/" + com.norleren.gl.session.ExtensionsKt.getKglFromActivity(this).getUser().getId());
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new DbListener(ref, this));
    }

    /**
     * Runs for every Firebase sign-in started here. On success a null result is ignored; otherwise
     * the uid must be stored on the session member before loadUserFamily runs, because that method
     * builds its path from it.
     */
    @Override
    public void onComplete(Task<AuthResult> task) {
        // Hides the spinner and shows the error in a short toast.
        if (!task.isSuccessful()) {
            getAvi().hide();
            getAvi().setVisibility(View.GONE);
            Log.wtf("WTF", task.getException());
            Toast.makeText(this, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        AuthResult res = task.getResult();
        if (res != null) {
            FirebaseUser usr = res.getUser();
            com.norleren.gl.session.ExtensionsKt.getKglFromActivity(this).getUser().setId(usr.getUid());
            Member member = com.norleren.gl.session.ExtensionsKt.getKglFromActivity(this).getUser();
            String name = usr.getDisplayName();
            if (name == null) {
                // A missing display name is replaced by the fixed "NoName", so the member always
                // gets a name.
                name = "NoName";
            }
            member.setName(name);
            com.norleren.gl.session.ExtensionsKt.getKglFromActivity(this).setFamilyState(-1);
            AdditionalUserInfo info = res.getAdditionalUserInfo();
            // Firebase flags a first-time account as new, and for it no database read is made.
            if (info.isNewUser()) {
                UserData.INSTANCE.setRecordHistory(false);
                startActivity(new Intent(this, FamilyActivity.class));
                finish();
            } else {
                loadUserFamily(usr);
            }
        }
    }

    public AuthActivity() {
        // The lambda runs only on the first getValue; later calls return the same view.
        this.aviDelegate = LazyKt.lazy(new Function0<AVLoadingIndicatorView>() {
            @Override
            public AVLoadingIndicatorView invoke() {
                return (AVLoadingIndicatorView) AuthActivity.this.findViewById(R.id.avi);
            }
        });
    }
}
