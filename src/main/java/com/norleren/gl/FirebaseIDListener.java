/*
 * When Firebase issues a new instance ID token, writes it through DatabaseManager under
 * users/<uid>/fcm for the signed-in user, so a uid of "abc" gives users/abc/fcm. Only the presence
 * of a token, a current user and a uid lets the write happen; if any is null, the method stores
 * nothing.
 */
package com.norleren.gl;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norleren.gl.backend.DatabaseManager;

public final class FirebaseIDListener extends FirebaseInstanceIdService {
  // Stores the current instance token under the signed-in user
  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
    String token = firebaseInstanceId.getToken();
    if (token != null) {
      FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
      FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
      if (firebaseUser != null) {
        String uid = firebaseUser.getUid();
        if (uid != null)
          DatabaseManager.instance.getReference().child(new StringBuilder().append("users/").append(uid).append("/fcm").toString()).setValue((Object) token);
      } 
    } 
  }

}
