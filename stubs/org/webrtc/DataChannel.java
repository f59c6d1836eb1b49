// Stand-in for WebRTC (org.webrtc, libjingle_peerconnection; not served here): plain stand-in, in this process.
// A data channel opens when its peer connection is linked to another in this process (see PeerConnection); what
// one end sends reaches the other end's Observer.onMessage, on the WebRTC signalling thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    /** The other end, in the linked peer connection. */
    volatile DataChannel partner;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /** Queues a copy of the buffer's remaining bytes for the other end; false when the channel is not open. */
    public boolean send(Buffer buffer) {
        final DataChannel to = partner;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer source = buffer.data.duplicate();
        ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source);
        copy.flip();
        final Buffer message = new Buffer(copy, buffer.binary);
        PeerConnection.SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                Observer target = to.observer;
                if (to.state == State.OPEN && target != null) target.onMessage(message);
            }
        });
        return true;
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        PeerConnection.SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                Observer target = observer;
                if (target != null) target.onStateChange();
            }
        });
    }
}
