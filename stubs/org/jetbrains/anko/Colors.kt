// Stand-in for Anko (not served by any registry): only the members the app calls, written from its callers.
package org.jetbrains.anko

/** The colour with its alpha set to fully opaque. */
val Int.opaque: Int get() = this or 0xff000000.toInt()

/** The colour with its alpha replaced by [alpha] (0..255). */
fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xff) { "alpha must be in 0..255: $alpha" }
    return (this and 0x00ffffff) or (alpha shl 24)
}
