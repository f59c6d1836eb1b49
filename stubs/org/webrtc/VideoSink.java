// Stand-in for WebRTC (org.webrtc, libjingle_peerconnection; not served here): plain stand-in, in this process.
// No video is rendered here; the type exists for PeerConnectionClient.createPeerConnection.
package org.webrtc;

public interface VideoSink {
}
