// The project's small helper library (not served by any registry), written from its callers: the clock. Home
// of the names also called as com.d.a.b.b / com.d.a.b.b_2, com.common.android.ext.now and Clock.now().
package com.droid.extensions.time

/** The current time in milliseconds since the epoch. */
fun now(): Long = System.currentTimeMillis()
