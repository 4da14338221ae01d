package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.timer.SocketTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/// Test helper: two engines joined in memory. `server` waits, `client` connects; packets one engine
/// sends are handed to the other by [#exchange()] (dropped while `silent` holds for that sender, and
/// at random with probability `lossRate`); every other event is kept in `serverEvents` / `clientEvents`.
final class EnginePair {
    final Socket server;
    final Socket client;
    final List<SocketEvent> serverEvents = new ArrayList<>();
    final List<SocketEvent> clientEvents = new ArrayList<>();
    boolean serverSilent;
    boolean clientSilent;
    double lossRate;
    private final SplittableRandom loss = new SplittableRandom(3);
    private SocketTime now = SocketTime.zero();

    EnginePair(SctpOptions options) {
        server = new Socket("server", options, new SplittableRandom(1));
        client = new Socket("client", options, new SplittableRandom(2));
        client.connect();
        exchange();
    }

    /// Hands packets across until both engines are quiet.
    void exchange() {
        while (pump(server, serverSilent, client, serverEvents) | pump(client, clientSilent, server, clientEvents)) {
        }
    }

    /// Moves both engines' clocks forward, then exchanges packets.
    void advance(Duration duration) {
        now = now.plus(duration);
        server.advanceTime(now);
        client.advanceTime(now);
        exchange();
    }

    private boolean pump(Socket from, boolean silent, Socket to, List<SocketEvent> events) {
        var moved = false;
        for (var event = from.pollEvent(); event.isPresent(); event = from.pollEvent()) {
            moved = true;
            if (event.get() instanceof SocketEvent.SendPacket(byte[] packet)) {
                if (!silent && loss.nextDouble() >= lossRate) {
                    to.handleInput(packet);
                }
            } else {
                events.add(event.get());
            }
        }
        return moved;
    }
}
