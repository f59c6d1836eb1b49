// Stand-in for Anko (not served by any registry): only the members the app calls, written from its callers.
package org.jetbrains.anko

/** The colour with its alpha set to fully opaque. */
val Int.opaque: Int get() = this or 0xff000000.toInt()
