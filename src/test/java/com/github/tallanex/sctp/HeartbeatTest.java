package com.github.tallanex.sctp;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Job 19: heartbeats on an idle association, their round-trip time, and a peer that stops answering.
class HeartbeatTest {
    private static final int HEARTBEAT = 4;
    private static final int HEARTBEAT_ACK = 5;

    @Test
    void idleAssociationHeartbeatsFeedTheRtoAndDetectASilentPeer() throws IOException {
        var udp = channelPair(false);
        var serverTap = new Tap(udp[0]);
        var clientTap = new Tap(udp[1]);
        try (var server = SctpChannel.builder(serverTap).name("server").heartbeatInterval(Duration.ofMillis(50))
                .retransmissionTimeoutMin(Duration.ofMillis(50)).maxRetransmissions(2).unconnected();
             var client = SctpChannel.builder(clientTap).name("client").connect()) {
            drive(() -> server.state() == SocketState.CONNECTED && client.state() == SocketState.CONNECTED, server, client);
            var initialRto = server.metrics().orElseThrow().smoothedRoundTripTime();

            // The server sends no data: only its heartbeats can measure the round-trip time.
            drive(() -> serverTap.sentChunkTypes.contains(HEARTBEAT) && clientTap.sentChunkTypes.contains(HEARTBEAT_ACK)
                    && server.metrics().orElseThrow().smoothedRoundTripTime().compareTo(initialRto) < 0, server, client);

            clientTap.silent = true;
            var events = new ArrayList<SocketEvent>();
            drive(() -> {
                server.pollEvent().ifPresent(events::add);
                return server.state() == SocketState.CLOSED;
            }, server, client);
            server.pollEvent().ifPresent(events::add);
            assertTrue(events.stream().anyMatch(event -> event instanceof SocketEvent.Aborted(var kind, var message)
                    && kind == ErrorKind.TOO_MANY_RETRIES), events::toString);
        }
    }

    /// A transport that notes the first chunk type of each packet it sends and drops them while `silent`.
    private static final class Tap implements ByteChannel {
        final Set<Integer> sentChunkTypes = ConcurrentHashMap.newKeySet();
        final DatagramChannel channel;
        volatile boolean silent;

        Tap(DatagramChannel channel) {
            this.channel = channel;
        }

        @Override
        public int read(ByteBuffer destination) throws IOException {
            return channel.read(destination);
        }

        @Override
        public int write(ByteBuffer source) throws IOException {
            sentChunkTypes.add(source.get(source.position() + 12) & 0xff);
            if (silent) {
                var dropped = source.remaining();
                source.position(source.limit());
                return dropped;
            }
            return channel.write(source);
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
