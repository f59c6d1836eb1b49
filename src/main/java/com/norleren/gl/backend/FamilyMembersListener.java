package com.norleren.gl.backend;

import android.util.Log;

import c.d.a.b_2;
import c.d.b.j;
import c.q;

import com.norleren.gl.KGL;
import com.norleren.gl.model.Family;
import com.norleren.gl.model.Member;

/**
 * Keeps kgl's Family in step with the children of a family's member list.
 */
public final class FamilyMembersListener implements com.google.firebase.database.a_2 {
    final KGL kgl;
    final b_2<? super com.google.firebase.database.c_2, q> onError;

    FamilyMembersListener(KGL kgl, b_2<? super com.google.firebase.database.c_2, q> onError) {
        this.kgl = kgl;
        this.onError = onError;
    }

    @Override
    public void b(com.google.firebase.database.b_2 p0, String p1) {

    }

    // A member entry was removed from the family
    @Override
    public void a(com.google.firebase.database.b_2 p0) {
        j.b(p0, "p0");
        // Only keys already in the family are removed, so a removal for an unknown key changes
        // nothing.
        if (this.kgl.getFamily().contains(p0.d())) {
            Family family = this.kgl.getFamily();
            Family family2 = this.kgl.getFamily();
            String d = p0.d();
            j.a((Object) d, "p0.key");
            Member member = family2.get(d);
            if (member == null) {
                j.a();
            }
            j.a((Object) member, "kkk.family[p0.key]!!");
            family.minusAssign(member);
        }
    }

    // The listener was cancelled with a database error
    @Override
    public void a(com.google.firebase.database.c_2 p0) {
        j.b(p0, "it");
        // Errors are always logged. With a null callback, logging is all that happens.
        Log.wtf("Error code", String.valueOf(p0.a()));
        Log.wtf("Error exception", (Throwable) p0.c());
        b_2 callback = this.onError;
        if (callback != null) {
            q result = (q) callback.invoke(p0);
        }
    }

    @Override
    public void c(com.google.firebase.database.b_2 p0, String p1) {
    }

    // A member entry was added; the own user is skipped
    @Override
    public void a(com.google.firebase.database.b_2 p0, String p1) {
        j.b(p0, "p0");
        // Keys already in the family are skipped, so a repeated add creates no second Member. The
        // current user's own id is also skipped. A new Member starts with only its id set.
        if (!this.kgl.getFamily().contains(p0.d()) && !j.a((Object) this.kgl.getUserId(), (Object) p0.d())) {
            Member member = new Member();
            member.setId(p0.d());
            this.kgl.getFamily().plusAssign(member);
        }
    }
}
