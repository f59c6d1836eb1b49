// The project's small helper library (not served by any registry), written from its callers: questions put to
// the device. Home of the names also called as com.d.a.b.a, com.d.a.b.d_2 and com.common.android.util.PackageUtils.
package com.droid.extensions.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager

/** Whether the package [pkg] is installed. */
fun isInstalled(ctx: Context, pkg: String): Boolean =
        try {
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

/** The last sticky ACTION_BATTERY_CHANGED broadcast; an empty one (no extras) when none was sent yet. */
fun stickyBatteryIntent(ctx: Context): Intent =
        ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent(Intent.ACTION_BATTERY_CHANGED)

/** Whether the active network is connected. */
@Suppress("DEPRECATION")
fun isNetworkConnected(ctx: Context): Boolean =
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
