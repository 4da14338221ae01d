/*
 * Builds SCTP test endpoints on loopback UDP. It creates mutually connected DatagramSocket or
 * DatagramChannel pairs and turns them into a passive server and an active client, returned as
 * [server, client]. Progress is awaited by polling a condition with a TIMEOUT deadline; for
 * non-blocking channels the polling loop also pumps process() on every channel. Text is converted
 * to and from UTF-8 payloads, and Lossy records every outgoing packet and can drop them all.
 */
package com.github.tallanex.sctp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.assertTrue;

/// Test helpers: pairs of endpoints of this library joined over UDP on 127.0.0.1.
final class Loopback {
    /**
     * Bounds every await and drive loop, and also the blocking connect and receive calls in the
     * tests.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * The payload protocol id put on every test message.
     */
    static final PayloadProtocolId PPID = PayloadProtocolId.of(51);

    private Loopback() {
    }

    /// Two UDP sockets on 127.0.0.1, each connected to the other.
    static DatagramSocket[] udpPair() throws IOException {
        // Port 0 lets the operating system pick a free port on the loopback address.
        var a = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        var b = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // Connecting each socket to the other restricts both to exchanging datagrams with their
        // partner only.
        a.connect(b.getLocalSocketAddress());
        b.connect(a.getLocalSocketAddress());
        return new DatagramSocket[]{a, b};
    }

    /// Two datagram channels on 127.0.0.1, each connected to the other.
    static DatagramChannel[] channelPair(boolean blocking) throws IOException {
        var a = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        var b = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        a.connect(b.getLocalAddress());
        b.connect(a.getLocalAddress());
        // Blocking mode suits the SctpSocket tests; non-blocking mode is needed when channels are
        // pumped with process() inside drive.
        a.configureBlocking(blocking);
        b.configureBlocking(blocking);
        return new DatagramChannel[]{a, b};
    }

    /// Two connected blocking sockets: [0] started with `unconnected()`, [1] with `connect`.
    static SctpSocket[] sockets(UnaryOperator<SctpSocket.Builder.Addressed> options) throws Exception {
        var udp = udpPair();
        return sockets(options, SctpSocket.builder(udp[0]), SctpSocket.builder(udp[1]));
    }

    static SctpSocket[] sockets(UnaryOperator<SctpSocket.Builder.Addressed> options,
                                SctpSocket.Builder.Addressed server, SctpSocket.Builder.Addressed client) throws Exception {
        // The options are applied after the name, so they can override it. Connect on the active
        // side waits up to TIMEOUT, but the passive side may still lag behind, hence the await.
        var passive = options.apply(server.name("server")).unconnected();
        var active = options.apply(client.name("client")).connect(TIMEOUT);
        await(() -> passive.state() == SocketState.CONNECTED);
        return new SctpSocket[]{passive, active};
    }

    /// Two non-blocking channels driven until both are connected: [0] unconnected, [1] connecting.
    static SctpChannel[] channels(UnaryOperator<SctpChannel.Builder.Addressed> options) throws IOException {
        var udp = channelPair(false);
        var passive = options.apply(SctpChannel.builder(udp[0]).name("server")).unconnected();
        var active = options.apply(SctpChannel.builder(udp[1]).name("client")).connect();
        // Non-blocking channels make no progress unless process() is called, so drive pumps both
        // until each reports CONNECTED.
        drive(() -> passive.state() == SocketState.CONNECTED && active.state() == SocketState.CONNECTED, passive, active);
        return new SctpChannel[]{passive, active};
    }

    /// Calls `process()` on every channel until `done` holds, failing after [#TIMEOUT].
    static void drive(BooleanSupplier done, SctpChannel... channels) {
        // Each round processes every channel once before the condition is checked. An IOException
        // is wrapped because BooleanSupplier cannot throw checked exceptions.
        await(() -> {
            for (var channel : channels) {
                try {
                    channel.process();
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            return done.getAsBoolean();
        });
    }

    /// Polls `condition` until it holds, failing after [#TIMEOUT].
    static void await(BooleanSupplier condition) {
        // System.nanoTime gives a monotonic deadline that is unaffected by wall-clock changes.
        var deadline = System.nanoTime() + TIMEOUT.toNanos();
        while (!condition.getAsBoolean()) {
            // The condition is always evaluated before the deadline check, so one that already
            // holds passes even when the deadline is exceeded.
            assertTrue(System.nanoTime() < deadline, "condition not met within " + TIMEOUT);
            try {
                Thread.sleep(1);
            } catch (InterruptedException exception) {
                // An interrupt during the sleep becomes a test failure rather than being
                // swallowed.
                throw new AssertionError(exception);
            }
        }
    }

    static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    static String text(Message message) {
        // Decoding a duplicate leaves the payload's position untouched, so the same message can be
        // read again.
        return StandardCharsets.UTF_8.decode(message.payload().duplicate()).toString();
    }

    /// A datagram channel that keeps a copy of every packet written through it and drops them while
    /// `silent` is set: a peer that stops answering.
    static final class Lossy implements ByteChannel {
        /**
         * A copy-on-write list lets tests iterate the recorded packets while further writes append
         * to it.
         */
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        private final DatagramChannel channel;
        /**
         * Volatile makes the test thread's switch visible to whichever thread performs the writes.
         */
        volatile boolean silent;

        Lossy(DatagramChannel channel) {
            this.channel = channel;
        }

        @Override
        public int read(ByteBuffer destination) throws IOException {
            return channel.read(destination);
        }

        @Override
        public int write(ByteBuffer source) throws IOException {
            // The copy is read through a duplicate so that the source keeps its position for the
            // real write below.
            var copy = new byte[source.remaining()];
            source.duplicate().get(copy);
            written.add(copy);
            if (silent) {
                // When silent, the packet is reported as fully sent and the buffer is advanced the
                // way a real send would, so the caller sees success.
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
