/*
 * Keeps the family collection held by KGL in step with a Firebase child listener on member
 * entries. Each added child key becomes a new Member that carries only that id, and each removed
 * key drops the matching Member. Changed and moved events are ignored, so member details are not
 * refreshed here. A cancelled listener logs the error code and exception, then hands the
 * DatabaseError to the onError callback when one was given.
 */
package com.norleren.gl.backend;

import android.util.Log;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import com.norleren.gl.KGL;
import com.norleren.gl.model.Family;
import com.norleren.gl.model.Member;

public final class FamilyMembersListener implements com.google.firebase.database.ChildEventListener {
    final KGL kgl;
    final Function1<? super com.google.firebase.database.DatabaseError, Unit> onError;

    FamilyMembersListener(KGL kgl, Function1<? super com.google.firebase.database.DatabaseError, Unit> onError) {
        this.kgl = kgl;
        this.onError = onError;
    }

    @Override
    public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

    }

    // A member entry was removed from the family
    @Override
    public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
        Intrinsics.checkParameterIsNotNull(snapshot, "p0");
        // Keys the family does not hold are ignored, so a removal event for an unknown or already
        // removed member does nothing.
        if (this.kgl.getFamily().contains(snapshot.getKey())) {
            Family family = this.kgl.getFamily();
            String key = snapshot.getKey();
            Intrinsics.checkExpressionValueIsNotNull(key, "p0.key");
            Member member = family.get(key);
            // The contains check above should make this lookup succeed; if get still returns null,
            // a NullPointerException is thrown and nothing is removed.
            if (member == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(member, "kkk.family[p0.key]!!");
            family.minusAssign(member);
        }
    }

    // The listener was cancelled with a database error
    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError error) {
        Intrinsics.checkParameterIsNotNull(error, "it");
        Log.wtf("Error code", String.valueOf(error.getCode()));
        Log.wtf("Error exception", error.toException());
        Function1 callback = this.onError;
        if (callback != null) {
            callback.invoke(error);
        }
    }

    @Override
    public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
    }

    // A member entry was added; the own user is skipped
    @Override
    public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
        Intrinsics.checkParameterIsNotNull(snapshot, "p0");
        // The first test drops repeated add events for a key the family already holds, and the
        // second keeps the signed-in user's own entry out of the family.
        if (!this.kgl.getFamily().contains(snapshot.getKey()) && !Intrinsics.areEqual(this.kgl.getUserId(), snapshot.getKey())) {
            // Only the id is set; every other field keeps whatever a new Member starts with.
            Member member = new Member();
            member.setId(snapshot.getKey());
            this.kgl.getFamily().plusAssign(member);
        }
    }
}
