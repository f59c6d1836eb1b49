package com.norleren.gl;

import android.net.Uri;
import android.os.Bundle;

import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.session.ExtensionsKt;

public final class LinkHandler extends SplashScreen {
    private final void showRoleChoice() {
        com.google.firebase.a.b_2.b().a(getIntent())
                .a((com.google.android.gms.d.d_2<com.google.firebase.a.c_2>) new com.google.android.gms.d.d_2<com.google.firebase.a.c_2>() {
                    @Override
                    public final void onSuccess(com.google.firebase.a.c_2 linkData) {
                        if (linkData != null) {
                            Uri uri = linkData.a();
                            if (uri != null) {
                                String encodedPath = uri.getEncodedPath();
                                if (encodedPath != null && c.j.g.b((CharSequence) encodedPath, (CharSequence) "invite", false, 2, null)) {
                                    String famKey = c.j.g.a(encodedPath, "/", null, 2, null);
                                    // Keys longer than 20 characters end in a digit that selects
                                    // the database. For example, a key ending in 3 selects
                                    // database 3.
                                    if (famKey.length() > 20) {
                                        char lastChar = famKey.charAt(famKey.length() - 1);
                                        // A long key not ending in 0-9 is dropped: no database is
                                        // selected and the key is not stored.
                                        if (lastChar < '0' || lastChar > '9') {
                                            return;
                                        }
                                        int database = Integer.parseInt(String.valueOf(lastChar));
                                        DatabaseManager.instance.selectDatabase(database);
                                    }
                                    // Keys of 20 characters or fewer are stored without changing
                                    // the database.
                                    ExtensionsKt.getKglFromActivity(LinkHandler.this).getUser().setFamKey(famKey);
                                }
                            }
                        }
                    }
                }).a((com.google.android.gms.d.c_2) FailureListener.INSTANCE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The link is read only while the role is negative.
        if (ExtensionsKt.getKglFromActivity(this).getRole() < 0)
            showRoleChoice();
        super.onCreate(savedInstanceState);
    }
}
