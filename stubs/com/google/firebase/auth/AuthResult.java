// Stand-in for Firebase Authentication's AuthResult (not served here): the signed-in user and whether the sign-in
// made it.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo info;

    AuthResult(FirebaseUser user, AdditionalUserInfo info) {
        this.user = user;
        this.info = info;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return info;
    }
}
