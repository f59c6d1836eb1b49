// Stand-in for WebRTC (org.webrtc, libjingle_peerconnection; not served here): plain stand-in, in this process.
// No statistics are gathered here; the type exists for PeerConnectionEvents.onPeerConnectionStatsReady.
package org.webrtc;

public class StatsReport {
}
