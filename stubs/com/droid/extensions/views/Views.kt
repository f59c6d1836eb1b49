// The project's small helper library (not served by any registry), written from its callers. The code calls it
// under several package names (com.d.a.*, com.common.*, com.shared.*, com.utils.*); this is its one home.
package com.droid.extensions.views

import android.content.res.Resources

/** Density-independent pixels to whole screen pixels. */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
