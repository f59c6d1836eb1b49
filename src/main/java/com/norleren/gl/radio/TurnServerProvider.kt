package com.norleren.gl.radio

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norleren.gl.session.fetchRemoteConfig
import com.norleren.gl.session.getRemoteValue
import com.norleren.gl.session.remConf
import org.webrtc.PeerConnection

/**
 * The TURN relays used when "Relay calls through a TURN server" (UserData.useTurn) is on, for the
 * walkie-talkie and the baby monitor. They come from remote config: `turn_urls` (turn: or turns:
 * URLs, separated by commas or spaces), `turn_username` and `turn_password`; the defaults are
 * placeholders.
 */
object TurnServerProvider {
    private const val KEY_URLS = "turn_urls"
    private const val KEY_USERNAME = "turn_username"
    private const val KEY_PASSWORD = "turn_password"

    /**
     * Refreshes remote config, then hands the relays to [callback] on the main thread. The list is
     * never null; it is empty when no relay is configured.
     */
    fun fetchIceServers(callback: (List<PeerConnection.IceServer>) -> Unit) {
        fetchRemoteConfig().addOnCompleteListener { task ->
            if (!task.isSuccessful) Log.w("TurnServerProvider", "Remote config not refreshed", task.exception)
            callback(readIceServers(remConf))
        }
    }

    private fun readIceServers(config: FirebaseRemoteConfig): List<PeerConnection.IceServer> {
        val username = config.getRemoteValue(KEY_USERNAME)?.asString() ?: ""
        val password = config.getRemoteValue(KEY_PASSWORD)?.asString() ?: ""
        val servers = (config.getRemoteValue(KEY_URLS)?.asString() ?: "")
                .split(',', ' ', '\n')
                .map { it.trim() }
                .filter { it.startsWith("turn:") || it.startsWith("turns:") }
                .map { PeerConnection.IceServer(it, username, password) }
        if (servers.isEmpty()) Log.w("TurnServerProvider", "No TURN server configured ($KEY_URLS)")
        return servers
    }
}
