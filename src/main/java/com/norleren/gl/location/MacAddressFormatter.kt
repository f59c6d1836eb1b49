/*
 * Parses a MAC address written with colons, with dashes, as twelve bare hex digits, or as
 * seventeen characters with one-character separators, into six octets. It then rebuilds the
 * address as lowercase, colon-separated two-digit hex. Input matching none of these forms raises
 * IllegalArgumentException.
 */
@file:JvmName("MacAddressFormatter")

package com.norleren.gl.location

/**
 * Normalize mac address to [xx:xx:xx:xx:xx:xx] format
 */
fun normalize(mac: String): String {
    val octets = IntArray(6)
    val colonParts = mac.split(":".toRegex()).dropLastWhile { it.isEmpty() }
        .toTypedArray()
    // Only exactly six parts qualify. Trailing empty parts are dropped first, so
    // "aa:bb:cc:dd:ee:ff:" still counts, while "aa:bb" falls through.
    if (colonParts.size == 6) {
        for (i in 0..5) {
            octets[i] = Integer.parseInt(colonParts[i], 16)
        }
    } else {
        val dashParts = mac.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (dashParts.size == 6) {
            for (i in 0..5) {
                octets[i] = Integer.parseInt(dashParts[i], 16)
            }
        } else if (mac.length == 12) {
            for (i in 0..5) {
                val s = mac.substring(2 * i, 2 * (i + 1))
                octets[i] = Integer.parseInt(s, 16)
            }
        } else if (mac.length == 17) {
            for (i in 0..5) {
                val s = mac.substring(i * 3, i * 3 + 2)
                octets[i] = Integer.parseInt(s, 16)
            }
        } else {
            throw IllegalArgumentException("Invalid mac")
        }
    }
    val res = StringBuilder()
    for (i in 0..5) {
        // toHexString gives lowercase digits without a leading zero, so 10 becomes "a" and is
        // padded to "0a".
        var part = Integer.toHexString(octets[i])
        if (part.length == 1) {
            part = "0$part"
        }
        if (res.isNotEmpty()) {
            res.append(":")
        }
        res.append(part)
    }
    return res.toString()
}
