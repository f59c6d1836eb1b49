// Stand-in for the AppRTC demo classes (org.appspot.apprtc, WebRTC example app code; not served here): plain stand-in,
// written from the app's callers, over the org.webrtc stand-in. One peer connection with one data channel
// ("ApprtcDemo data"); the other side's channel is handed to dataChannelCallback. No audio or video is sent here:
// the parameters are kept as given. Work runs on one background thread, as in AppRTC; events come from it or from
// the WebRTC signalling thread.
package org.appspot.apprtc;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoSink;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each public call only queues a task on one executor shared by every instance, so tasks run in
 * call order. createPeerConnectionFactory must come before createPeerConnection, or an error is
 * reported. Offers, answers and candidates that come before createPeerConnection are skipped. A
 * created offer or answer passes through createObserver and setLocalObserver before
 * events.onLocalDescription reports it, and a failure at either step reaches
 * onPeerConnectionError.
 */
public class PeerConnectionClient {
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /** Gets the data channel the other side created, as soon as it is announced. */
    public interface DataChannelCallback {
        void onDataChannel(DataChannel dataChannel);
    }

    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean enableLevelControl, boolean disableWebRtcAGCAndHPF,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PeerConnectionClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** This side's data channel (the one to send on); null before createPeerConnection and after close. */
    public volatile DataChannel dataChannel;
    public volatile DataChannelCallback dataChannelCallback;

    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SessionDescription localSdp;

    public PeerConnectionClient() { }

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) events.onIceConnected();
            else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) events.onIceDisconnected();
            else if (newState == PeerConnection.IceConnectionState.FAILED) events.onPeerConnectionError("ICE connection failed.");
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            DataChannelCallback callback = dataChannelCallback;
            if (callback != null) callback.onDataChannel(channel);
        }
    };

    /** An SDP step whose failures are reported as peer connection errors. */
    private abstract class ErrorReportingObserver implements SdpObserver {
        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }

    /** Creates the offer or answer, then sets it as the local description and reports it. */
    private final SdpObserver createObserver = new ErrorReportingObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    localSdp = sdp;
                    if (peerConnection != null) peerConnection.setLocalDescription(setLocalObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() { }
    };

    private final SdpObserver setLocalObserver = new ErrorReportingObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) { }

        @Override
        public void onSetSuccess() {
            events.onLocalDescription(localSdp);
        }
    };

    private final SdpObserver setRemoteObserver = new ErrorReportingObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) { }

        @Override
        public void onSetSuccess() { }
    };

    /**
     * The context is ignored here, whereas AppRTC's client initializes WebRTC with it before
     * building the factory.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.peerConnectionParameters = parameters;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
        });
    }

    /**
     * Both sinks are ignored because no tracks are made; AppRTC's client renders local and remote
     * video into them.
     */
    public void createPeerConnection(VideoSink localRender, VideoSink remoteRender,
            final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    events.onPeerConnectionError("PeerConnectionFactory is not created");
                    return;
                }
                peerConnection = factory.createPeerConnection(
                        new PeerConnection.RTCConfiguration(signalingParameters.iceServers), pcObserver);
                DataChannelParameters parameters = peerConnectionParameters.dataChannelParameters;
                if (parameters != null) {
                    DataChannel.Init init = new DataChannel.Init();
                    init.ordered = parameters.ordered;
                    init.negotiated = parameters.negotiated;
                    init.maxRetransmits = parameters.maxRetransmits;
                    init.maxRetransmitTimeMs = parameters.maxRetransmitTimeMs;
                    init.id = parameters.id;
                    init.protocol = parameters.protocol;
                    dataChannel = peerConnection.createDataChannel("ApprtcDemo data", init);
                }
            }
        });
    }

    /** This stand-in carries no audio or video tracks: there is nothing to switch. */
    public void setAudioEnabled(boolean enable) {
    }

    /**
     * This does nothing here, whereas AppRTC's client switches its video tracks on or off.
     */
    public void setVideoEnabled(boolean enable) {
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The constraints are empty here, whereas AppRTC's client asks to receive audio
                // and video.
                if (peerConnection != null) peerConnection.createOffer(createObserver, new MediaConstraints());
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) peerConnection.createAnswer(createObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) peerConnection.setRemoteDescription(setRemoteObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The candidate is added at once, whereas AppRTC's client queues remote candidates
                // until both descriptions are set.
                if (peerConnection != null) peerConnection.addIceCandidate(candidate);
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) peerConnection.close();
                peerConnection = null;
                dataChannel = null;
                if (factory != null) factory.dispose();
                factory = null;
                if (events != null) events.onPeerConnectionClosed();
            }
        });
    }
}
