/*
 * Declares the operations on one stream: a direct send, a send request whose setters return the
 * request for chaining before send(payload), a stream reset, and priority and buffered-amount
 * queries. Send and reset declare InterruptedException, so callers must handle interruption.
 */
package com.github.tallanex.sctp;

import com.github.tallanex.sctp.exception.AssociationAbortedException;
import com.github.tallanex.sctp.exception.ResetStreamsException;
import com.github.tallanex.sctp.exception.SendException;

import java.nio.ByteBuffer;
import java.time.Duration;

public interface SctpStream {

    StreamId id();

    void send(PayloadProtocolId payloadProtocol, ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException;

    SendRequest prepareSend(PayloadProtocolId payloadProtocol);

    Message message(PayloadProtocolId payloadProtocol, ByteBuffer payload);

    void reset() throws ResetStreamsException, AssociationAbortedException, InterruptedException;

    /**
     * Returns a stream so that calls can be chained.
     */
    SctpStream setPriority(int priority);

    int priority();

    int bufferedAmount();

    interface SendRequest {
        SendRequest ordered(boolean ordered);

        SendRequest lifetime(Duration lifetime);

        SendRequest maxRetransmissions(int maxRetransmissions);

        void send(ByteBuffer payload) throws SendException, AssociationAbortedException, InterruptedException;
    }
}
