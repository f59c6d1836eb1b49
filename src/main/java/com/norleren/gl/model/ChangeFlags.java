/*
 * Collects change bits in one int that starts at zero unless a value is passed in. plusAssign ORs
 * bits in, and each isXChanged getter tests one bit: LOCATION is bit 0 (value 1) and NAME is bit 2
 * (value 4).
 */
package com.norleren.gl.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChangeFlags {
	private int changes;

	public static final int LOCATION = 1;
	public static final int NAME = 4;
	public static final ChangeFlagsCompanion Companion = new ChangeFlagsCompanion(null);

	public final boolean isLocationChanged() {
		return (this.changes & LOCATION) != 0;
	}

	public final boolean isNameChanged() {
		return (this.changes & NAME) != 0;
	}

	public final void plusAssign(int flags) {
		// OR only adds bits and nothing here clears them, so adding LOCATION twice leaves the
		// value at 1.
		this.changes |= flags;
	}

	public ChangeFlags(int initialChanges) {
		this.changes = initialChanges;
	}

	// bit 0 of mask selects the default value for changes
	public ChangeFlags(int changes, int mask, DefaultConstructorMarker marker) {
		// For example, ChangeFlags(5, 1, null) starts at 0, while ChangeFlags(5, 0, null) keeps 5.
		this((mask & 1) != 0 ? 0 : changes);
	}

	public ChangeFlags() {
		this(0, 1, (DefaultConstructorMarker)null);
	}

	public static final class ChangeFlagsCompanion {
		private ChangeFlagsCompanion() {
		}

		public ChangeFlagsCompanion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
