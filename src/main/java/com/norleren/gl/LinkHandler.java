/*
 * A splash screen subclass that reads a Firebase dynamic link from the launching intent when the
 * stored family state is negative. onCreate only starts the asynchronous lookup. The success
 * callback later parses the link path, may switch the database selected in DatabaseManager, and
 * stores a family key on the user. Failures of the lookup go to FailureListener, which logs them.
 */
package com.norleren.gl;

import android.net.Uri;
import android.os.Bundle;

import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.session.ExtensionsKt;

public final class LinkHandler extends SplashScreen {
    /**
     * Only callbacks are registered here, so the link is handled after onCreate returns, once the
     * lookup finishes.
     */
    private final void readInviteLink() {
        com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener((com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>) new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.dynamiclinks.PendingDynamicLinkData>() {
                    @Override
                    public final void onSuccess(com.google.firebase.dynamiclinks.PendingDynamicLinkData linkData) {
                        // Without link data there is nothing to parse, and no state changes.
                        if (linkData != null) {
                            Uri uri = linkData.getLink();
                            if (uri != null) {
                                String encodedPath = uri.getEncodedPath();
                                // The match is case-sensitive and can fall anywhere in the path,
                                // so "/invite/k1" qualifies but "/Invite/k1" does not.
                                if (encodedPath != null && kotlin.text.StringsKt.contains((CharSequence) encodedPath, (CharSequence) "invite", false)) {
                                    // The key is the last path segment, or the whole path when it
                                    // has no slash; for example, "/invite/k1" yields "k1".
                                    String famKey = kotlin.text.StringsKt.substringAfterLast(encodedPath, "/", encodedPath);
                                    // A key longer than 20 characters carries a database index in
                                    // its last character, so a 21-character key ending in '3'
                                    // selects database 3 and the whole key, digit included, is
                                    // still stored. A shorter key is stored with no database
                                    // change.
                                    if (famKey.length() > 20) {
                                        char lastChar = famKey.charAt(famKey.length() - 1);
                                        // A long key that does not end in a digit is dropped, with
                                        // no database switch and no family key stored.
                                        if (lastChar < '0' || lastChar > '9') {
                                            return;
                                        }
                                        int database = Integer.parseInt(String.valueOf(lastChar));
                                        DatabaseManager.instance.selectDatabase(database);
                                    }
                                    ExtensionsKt.getKglFromActivity(LinkHandler.this).getUser().setFamKey(famKey);
                                }
                            }
                        }
                    }
                }).addOnFailureListener((com.google.android.gms.tasks.OnFailureListener) FailureListener.INSTANCE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The link is read only while the family state is negative.
        if (ExtensionsKt.getKglFromActivity(this).getFamilyState() < 0)
            readInviteLink();
        // Because readInviteLink only registers callbacks, calling it before super.onCreate does
        // not delay the splash screen's own setup.
        super.onCreate(savedInstanceState);
    }
}
