// Stand-in for Google Sign-In (play-services-auth, not served here): the signed-in account; its id token is an
// opaque local value (null when no id token was requested).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
