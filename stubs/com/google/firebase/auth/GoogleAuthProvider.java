// Stand-in for Firebase Authentication's GoogleAuthProvider (not served here): a credential from Google Sign-In's
// id token (or its access token).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken != null ? idToken : accessToken);
    }
}
