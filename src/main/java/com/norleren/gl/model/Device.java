/*
 * Holds one device's record: location fields, form factor, IP, name and a last-active time in
 * milliseconds. Identity rests on id alone. Three helpers turn the raw fields into display values:
 * a relative last-active time, a localised country name and a drawable resource for the device
 * type.
 */
package com.norleren.gl.model;

import android.content.Context;
import android.text.format.DateUtils;

import kotlin.text.StringsKt;

import gl.kid.alert.R;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class Device {

	private String id = "";
	private String city = "";
	private String country = "";
	private String form_factor = "";
	private String ip = "";
	private long lastActive;
	private String name = "";
	private String region = "";

	/**
	 * Only id counts, so two records of one device with different lastActive or location values
	 * are equal and hash alike.
	 */
	@Override public boolean equals(Object o) {
		return o instanceof Device && Intrinsics.areEqual(((Device) o).id, id);
	}

	@Override public int hashCode() {
		return id.hashCode();
	}

	@NotNull public final String getId() {
		return id;
	}
	public final void setId(@NotNull String id) {
		this.id = id;
	}

	@NotNull public final String getCity() {
		return city;
	}
	public final void setCity(@NotNull String city) {
		this.city = city;
	}

	@NotNull public final String getCountry() {
		return country;
	}
	public final void setCountry(@NotNull String country) {
		this.country = country;
	}

	@NotNull public final String getForm_factor() {
		return form_factor;
	}
	public final void setForm_factor(@NotNull String form_factor) {
		this.form_factor = form_factor;
	}

	@NotNull public final String getIp() {
		return ip;
	}
	public final void setIp(@NotNull String ip) {
		this.ip = ip;
	}


	public final long getLastActive() {
		return this.lastActive;
	}

	public final void setLastActive(long lastActive) {
		this.lastActive = lastActive;
	}


	@NotNull public final String getName() {
		return this.name;
	}

	public final void setName(@NotNull String name) {
		this.name = name;
	}


	@NotNull public final String getRegion() {
		return this.region;
	}

	@NotNull public final CharSequence formattedTime(@NotNull Context ctx) {
		// A lastActive of 0 means unknown and shows "?". Otherwise the time is shown relative to
		// now with one-minute resolution, switching to a date past one day.
		return lastActive == 0L ?
				"?" :
				DateUtils.getRelativeDateTimeString(ctx, lastActive, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
	}

	public final void setRegion(@NotNull String region) {
		this.region = region;
	}

	/**
	 * country is used as a region code. For example, "FR" gives the name of France in the device's
	 * default language, and an empty code gives "".
	 */
	public final String localizedCountry() {
		return (this.getCountry().length() == 0 ? "" : (new Locale("", this.getCountry())).getDisplayCountry());
	}

	/**
	 * form_factor is matched exactly and case-sensitively, while name is searched
	 * case-insensitively. A "Desktop" whose name contains "Safari" gets the Mac icon and other
	 * desktops get the Windows icon. A "Smartphone" containing "iPhone" gets the iPhone icon and
	 * other phones the Android icon. "Tablet" always gets the tablet icon. Any other value,
	 * including the default "", falls to ic_unknown.
	 */
	public final int getDeviceIcon() {
		int iconRes;
		switch(this.form_factor) {
			case "Desktop":
				iconRes = StringsKt.contains(this.name, "safari", true) ? R.drawable.ic_desktop_mac_black_24dp : R.drawable.ic_desktop_windows_black_24dp;
				break;
			case "Smartphone":
				iconRes = StringsKt.contains(this.name, "iphone", true) ? R.drawable.ic_phone_iphone_black_24dp : R.drawable.ic_phone_android_black_24dp;
				break;
			case "Tablet":
				iconRes = R.drawable.ic_tablet_mac_black_24dp;
				break;
			default:
				iconRes = R.drawable.ic_unknown;
		}
		return iconRes;
	}
}
