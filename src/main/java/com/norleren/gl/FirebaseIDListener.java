package com.norleren.gl;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norleren.gl.backend.DatabaseManager;

public final class FirebaseIDListener extends FirebaseInstanceIdService {
  // Stores the current instance token under the signed-in user
  @Override
  public void a() {
    super.a();
    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.a();
    String token = firebaseInstanceId.d();
    // Nothing is written unless there is a token, a signed-in user and a uid. A missing one ends
    // the call silently.
    if (token != null) {
      FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
      FirebaseUser firebaseUser = firebaseAuth.a();
      if (firebaseUser != null) {
        String uid = firebaseUser.a();
        // For uid abc, the token goes to users/abc/fcm.
        if (uid != null)
          DatabaseManager.instance.getReference().a(new StringBuilder().append("users/").append(uid).append("/fcm").toString()).a((Object) token);
      } 
    } 
  }

}
