/*
 * Immutable holder pairing a stream number, a payload protocol and a byte buffer, optionally with
 * an SctpStream handle. The public constructor leaves the handle null, so stream() throws for such
 * messages. Only code in this package can attach a handle, through the four-argument constructor.
 * Equality and hashing ignore the handle.
 */
package com.github.tallanex.sctp;

import java.nio.ByteBuffer;
import java.util.Objects;

public final class Message {
    private final StreamId streamId;
    private final PayloadProtocolId payloadProtocol;
    private final ByteBuffer payload;
    /**
     * May be null; stream() checks for null before returning it.
     */
    private final SctpStream stream;

    public Message(StreamId streamId, PayloadProtocolId payloadProtocol, ByteBuffer payload) {
        this(streamId, payloadProtocol, payload, null);
    }

    /**
     * Package-private; the three data arguments are null-checked, the stream handle is not.
     */
    Message(StreamId streamId, PayloadProtocolId payloadProtocol, ByteBuffer payload, SctpStream stream) {
        this.streamId = Objects.requireNonNull(streamId, "streamId");
        this.payloadProtocol = Objects.requireNonNull(payloadProtocol, "payloadProtocol");
        this.payload = Objects.requireNonNull(payload, "payload");
        this.stream = stream;
    }

    public StreamId streamId() {
        return streamId;
    }

    public PayloadProtocolId payloadProtocol() {
        return payloadProtocol;
    }

    public ByteBuffer payload() {
        return payload;
    }

    public SctpStream stream() {
        if (stream == null) {
            throw new IllegalStateException("only received messages carry a stream handle; this message was constructed by the application");
        }
        return stream;
    }

    @Override
    public boolean equals(Object object) {
        // ByteBuffer equality compares the bytes between position and limit, so reading or
        // flipping the payload changes both equals and hashCode.
        return object instanceof Message that
                && (this.streamId.equals(that.streamId)
                    && this.payloadProtocol.equals(that.payloadProtocol)
                    && this.payload.equals(that.payload));
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamId, payloadProtocol, payload);
    }

    @Override
    public String toString() {
        return "Message[streamId=" + streamId + ", payloadProtocol=" + payloadProtocol + ", payload=" + payload + "]";
    }
}
