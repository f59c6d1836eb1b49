// Stand-in for WebRTC (org.webrtc, libjingle_peerconnection; not served here): plain stand-in, in this process.
// Offers, answers and ICE candidates are opaque values. A peer connection whose remote description is another's
// local description in this process, and the other's remote description its own local one, is linked to it: both
// report ICE CONNECTED, each data channel one side created is announced to the other through onDataChannel, and
// both ends open. Callbacks run on one background thread (the signalling thread).
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onDataChannel(DataChannel dataChannel);
    }

    static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Peer connections by the text of their local description. */
    private static final Map<String, PeerConnection> byLocalDescription = new HashMap<>();

    private final String name = UUID.randomUUID().toString();
    private final Observer observer;
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection linked;
    private volatile boolean closed;

    /**
     * The configuration is ignored here, so no ICE server is ever contacted, unlike WebRTC.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                // Constraints are ignored, and the offer text is a random token rather than the
                // SDP that WebRTC would produce.
                if (closed) sdpObserver.onCreateFailure("PeerConnection is closed");
                else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "offer " + UUID.randomUUID()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "answer " + UUID.randomUUID()));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("PeerConnection is closed");
                    return;
                }
                synchronized (byLocalDescription) {
                    if (localDescription != null) byLocalDescription.remove(localDescription.description);
                    localDescription = sdp;
                    byLocalDescription.put(sdp.description, PeerConnection.this);
                }
                sdpObserver.onSetSuccess();
                // WebRTC gathers candidates from the network, while this stub reports one made-up
                // host candidate each time a local description is set.
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + name + " 1 udp 1 " + name + ".local 9 typ host"));
                link();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("PeerConnection is closed");
                    return;
                }
                // Any description is accepted here, whereas WebRTC would parse it as SDP and
                // report onSetFailure for invalid text.
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                link();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is ignored, unlike in WebRTC, and only whether the connection is closed is
        // returned.
        return !closed;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return !closed;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        final DataChannel channel = new DataChannel(label);
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                // Init is ignored, so even a negotiated channel is announced through onDataChannel
                // on the other side, which WebRTC does not do.
                channels.add(channel);
                if (linked != null) announce(channel, linked);
            }
        });
        return channel;
    }

    /** Closes this connection's data channels and their partners on the linked peer. */
    private void closeChannels() {
        for (DataChannel channel : channels) {
            channel.setState(DataChannel.State.CLOSED);
            if (channel.partner != null) channel.partner.setState(DataChannel.State.CLOSED);
        }
    }

    public void close() {
        // Unlike WebRTC's blocking close, closing is queued on the signalling thread, so
        // addIceCandidate may still return true just after close.
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                closed = true;
                synchronized (byLocalDescription) {
                    if (localDescription != null) byLocalDescription.remove(localDescription.description);
                }
                closeChannels();
                PeerConnection other = linked;
                linked = null;
                if (other != null) {
                    other.linked = null;
                    other.closeChannels();
                    other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                }
            }
        });
    }

    /** Runs on the signalling thread after a description was set. */
    private void link() {
        if (linked != null || localDescription == null || remoteDescription == null) return;
        PeerConnection other;
        synchronized (byLocalDescription) {
            other = byLocalDescription.get(remoteDescription.description);
        }
        if (other == null || other == this || other.closed || other.linked != null || other.remoteDescription == null
                || !other.remoteDescription.description.equals(localDescription.description)) {
            return;
        }
        linked = other;
        other.linked = this;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        other.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (DataChannel channel : channels) announce(channel, other);
        for (DataChannel channel : other.channels) announce(channel, this);
    }

    /** The other side gets its end of a channel created here; then both ends open. */
    private static void announce(DataChannel channel, PeerConnection to) {
        DataChannel end = new DataChannel(channel.label());
        channel.partner = end;
        end.partner = channel;
        to.observer.onDataChannel(end);
        channel.setState(DataChannel.State.OPEN);
        end.setState(DataChannel.State.OPEN);
    }
}
