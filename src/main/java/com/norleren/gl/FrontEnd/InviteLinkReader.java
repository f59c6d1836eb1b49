/*
 * Provides the saved invite link as a singleton no-argument function. It reads the "inviteLink2"
 * string from the app's default shared preferences, returns "" when the key is unset, and returns
 * null when no app instance is reachable.
 */
package com.norleren.gl.FrontEnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norleren.gl.KGL;

import java.lang.ref.WeakReference;

final class InviteLinkReader extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
	public static final InviteLinkReader INSTANCE;

	public final String readInviteLink() {
		WeakReference<KGL> reference = KGL.Companion.getAppRef();
		if (reference != null) {
			KGL kgl = reference.get();
			if (kgl != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) kgl);
				if (preferences != null) {
					return preferences.getString("inviteLink2", "");
				}
			}
		}

		return null;
	}

	@Override
	public Object invoke() {
		return readInviteLink();
	}

	InviteLinkReader() {
		super(0);
	}

	static {
		InviteLinkReader instance = new InviteLinkReader();
		INSTANCE = instance;
	}
}
