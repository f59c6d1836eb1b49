// Stand-in for WebRTC (org.webrtc, libjingle_peerconnection; not served here): plain stand-in, in this process.
// No constraint changes anything here.
package org.webrtc;

public class MediaConstraints {
}
