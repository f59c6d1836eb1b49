/*
 * Handles a single database read started by AuthActivity. Whether the read succeeds, finds nothing
 * or is cancelled, the auth screen is replaced by FamilyActivity and the listener then cleans up
 * after itself.
 */
package com.norleren.gl;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;

// Restores the signed-in member from the database, then opens the family screen.
public final class DbListener implements ValueEventListener {
    final Query ref;
    final AuthActivity authActivity;

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot != null) {
            Member member = snapshot.getValue(Member.class);
            if (member != null) {
                ExtensionsKt.getKglFromActivity(authActivity).getUser().update(member);
                ExtensionsKt.getFirebaseAnalytics((Context) authActivity).logEvent("old_family_from_db", null);
            }
        }
        authActivity.startActivity(new Intent(authActivity, FamilyActivity.class));
        authActivity.finish();
        // Detaching and ending keepSynced undo the setup done in loadUserFamily once the single
        // read has been used.
        this.ref.removeEventListener((ValueEventListener) this);
        this.ref.keepSynced(false);
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // A failed or denied read is treated the same as a missing record.
        authActivity.startActivity(new Intent(authActivity, FamilyActivity.class));
        authActivity.finish();
        this.ref.removeEventListener((ValueEventListener) this);
        this.ref.keepSynced(false);
    }

    public DbListener(Query query, AuthActivity activity) {
        this.ref = query;
        this.authActivity = activity;
    }
}
