/*
 * Runs one test on a non-blocking SctpChannel pair whose transports are wrapped in Lossy, so the
 * test can read the packets each side wrote and silence the client. The server is set to a 50 ms
 * heartbeat interval, a 50 ms minimum retransmission timeout and 2 retransmissions. The test waits
 * until heartbeats and their acks have flowed and the server's smoothed round-trip time has
 * dropped below its value after the handshake, then silences the client and expects the server to
 * close with an Aborted TOO_MANY_RETRIES event.
 */
package com.github.tallanex.sctp;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Job 19: heartbeats on an idle association, their round-trip time, and a peer that stops answering.
class HeartbeatTest {
    /**
     * These chunk type codes are compared with the first chunk's type byte in sent.
     */
    private static final int HEARTBEAT = 4;
    private static final int HEARTBEAT_ACK = 5;

    @Test
    void idleAssociationHeartbeatsFeedTheRtoAndDetectASilentPeer() throws IOException {
        var udp = channelPair(false);
        var serverLink = new Lossy(udp[0]);
        var clientLink = new Lossy(udp[1]);
        // The short interval, timeout floor and retry limit are what let heartbeats and the final
        // abort happen within the test's run.
        try (var server = SctpChannel.builder(serverLink).name("server").heartbeatInterval(Duration.ofMillis(50))
                .retransmissionTimeoutMin(Duration.ofMillis(50)).maxRetransmissions(2).unconnected();
             var client = SctpChannel.builder(clientLink).name("client").connect()) {
            drive(() -> server.state() == SocketState.CONNECTED && client.state() == SocketState.CONNECTED, server, client);
            // Taken right after the handshake as the baseline that heartbeat measurements must
            // beat.
            var initialRto = server.metrics().orElseThrow().smoothedRoundTripTime();

            // The server sends no data: only its heartbeats can measure the round-trip time.
            drive(() -> sent(serverLink, HEARTBEAT) && sent(clientLink, HEARTBEAT_ACK)
                    && server.metrics().orElseThrow().smoothedRoundTripTime().compareTo(initialRto) < 0, server, client);

            // The rest of the test relies on this flag leaving the server's heartbeats unanswered.
            clientLink.silent = true;
            var events = new ArrayList<SocketEvent>();
            drive(() -> {
                // One event is polled per check, so events are collected while the server is still
                // winding down.
                server.pollEvent().ifPresent(events::add);
                return server.state() == SocketState.CLOSED;
            }, server, client);
            // The abort event can be queued in the same step that closes the server, after the
            // last poll inside the loop.
            server.pollEvent().ifPresent(events::add);
            assertTrue(events.stream().anyMatch(event -> event instanceof SocketEvent.Aborted(var kind, var message)
                    && kind == ErrorKind.TOO_MANY_RETRIES), events::toString);
        }
    }

    private static boolean sent(Lossy transport, int chunkType) {
        // Byte 12 is the first byte after the 12-byte SCTP common header, i.e. the type of the
        // packet's first chunk; bundled chunks after it are not checked.
        return transport.written.stream().anyMatch(packet -> (packet[12] & 0xff) == chunkType);
    }
}
