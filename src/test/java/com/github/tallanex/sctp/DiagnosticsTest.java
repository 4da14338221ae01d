/*
 * Checks the library's diagnostics on non-blocking SctpChannel pairs that Loopback.drive steps
 * until a condition holds. The first test captures the java.util.logging records of the
 * association logger in memory, turns packet logging on for the client only, and checks the dumped
 * packet lines; the second runs a JFR Recording with four event types enabled and reads the dumped
 * file back. Each test restores what it changed in a finally block: the logger's level and
 * handler, or the temp file.
 */
package com.github.tallanex.sctp;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordingFile;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Job 20: packet hex dumps at DEBUG through System.Logger, and the JFR events.
class DiagnosticsTest {

    @Test
    void packetLoggingDumpsEachPacketOfTheLoggingEndpointOnly() throws Exception {
        // System.Logger goes to java.util.logging by default, so this JUL logger receives the
        // library's DEBUG dumps.
        var logger = Logger.getLogger("com.github.tallanex.sctp.association");
        // Saved, possibly null (inherited), so the finally block can put the logger back for other
        // tests.
        var previous = logger.getLevel();
        var out = new ByteArrayOutputStream();
        var handler = new StreamHandler(out, new SimpleFormatter());
        // Both handler and logger must allow ALL; either one at its default level would drop DEBUG
        // records.
        handler.setLevel(Level.ALL);
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        var udp = channelPair(false);
        try (var server = SctpChannel.builder(udp[0]).name("server").unconnected();
             var client = SctpChannel.builder(udp[1]).name("client").packetLogging(true).connect()) {
            // Both endpoints are stepped until each reports CONNECTED.
            drive(() -> server.state() == SocketState.CONNECTED && client.state() == SocketState.CONNECTED, server, client);
            // The server sends so that the client receives a packet and logs an inbound dump.
            server.selectStream(StreamId.of(1)).send(PPID, bytes("ping"));
            drive(() -> client.pollMessage().isPresent(), server, client);
            handler.flush();
            // SimpleFormatter puts the level and ": " before each message, so cutting after the
            // first ": " leaves the bare dump line.
            var dumps = out.toString().lines().filter(line -> line.contains("SCTP_PACKET"))
                    .map(line -> line.substring(line.indexOf(": ") + 2)).toList();
            // The INIT goes out first: ports 5000 and 5000, verification tag 0, then chunk type 1.
            assertTrue(dumps.getFirst().matches("O \\d\\d:\\d\\d:\\d\\d\\.\\d{3} 0000 13 88 13 88 00 00 00 00 .. .. .. .. 01 .* # SCTP_PACKET client"),
                    dumps::toString);
            // An "I " prefix marks an inbound packet, which the ping delivery guarantees.
            assertTrue(dumps.stream().anyMatch(line -> line.startsWith("I ")), dumps::toString);
            // Every dump ends with the client's name because only the client has packetLogging
            // enabled.
            assertTrue(dumps.stream().allMatch(line -> line.endsWith(" client")), dumps::toString);
        } finally {
            // The handler is removed and the level restored even if an assertion failed.
            logger.removeHandler(handler);
            logger.setLevel(previous);
        }
    }

    @Test
    void jfrEventsAreRecorded() throws Exception {
        var names = List.of("sctp.PacketSent", "sctp.PacketReceived", "sctp.AssociationState", "sctp.RttMeasured");
        var file = Files.createTempFile("sctp", ".jfr");
        try (var recording = new Recording()) {
            // withoutThreshold records events whatever their duration, so short ones are not
            // filtered out.
            names.forEach(name -> recording.enable(name).withoutThreshold());
            recording.start();
            var pair = channels(b -> b);
            try (var server = pair[0]; var client = pair[1]) {
                client.selectStream(StreamId.of(1)).send(PPID, bytes("ping"));
                // Waits until nothing the client sent is unacknowledged, which needs a SACK back
                // from the server.
                drive(() -> client.metrics().orElseThrow().unacknowledgedDataCount() == 0, pair);
                assertTrue(server.pollMessage().isPresent());
            }
            recording.stop();
            // The recording is stopped first, then written out so RecordingFile can read it back.
            recording.dump(file);
            var seen = new HashSet<String>();
            var states = new HashSet<String>();
            for (var event : RecordingFile.readAllEvents(file)) {
                seen.add(event.getEventType().getName());
                // Only events that have a "to" field add a state name to the set.
                if (event.hasField("to")) {
                    states.add(event.getString("to"));
                }
            }
            assertTrue(seen.containsAll(names), seen::toString);
            // The handshake must have produced at least one event whose "to" is Established.
            assertTrue(states.contains("Established"), states::toString);
        } finally {
            // The temp file is deleted whether or not the assertions passed.
            Files.deleteIfExists(file);
        }
    }
}
