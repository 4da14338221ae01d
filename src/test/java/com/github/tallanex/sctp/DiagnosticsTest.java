package com.github.tallanex.sctp;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordingFile;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import static com.github.tallanex.sctp.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

/// Job 20: packet hex dumps at DEBUG through System.Logger, and the JFR events.
class DiagnosticsTest {

    @Test
    void packetLoggingDumpsEachPacketOfTheLoggingEndpointOnly() throws Exception {
        // Through reflection: the module under test does not read java.logging.
        var level = Class.forName("java.util.logging.Level");
        var all = level.getField("ALL").get(null);
        var loggerClass = Class.forName("java.util.logging.Logger");
        var handlerClass = Class.forName("java.util.logging.Handler");
        var logger = loggerClass.getMethod("getLogger", String.class).invoke(null, "com.github.tallanex.sctp.association");
        var previous = loggerClass.getMethod("getLevel").invoke(logger);
        var out = new ByteArrayOutputStream();
        var handler = Class.forName("java.util.logging.StreamHandler")
                .getConstructor(OutputStream.class, Class.forName("java.util.logging.Formatter"))
                .newInstance(out, Class.forName("java.util.logging.SimpleFormatter").getConstructor().newInstance());
        handlerClass.getMethod("setLevel", level).invoke(handler, all);
        loggerClass.getMethod("setLevel", level).invoke(logger, all);
        loggerClass.getMethod("addHandler", handlerClass).invoke(logger, handler);
        var udp = channelPair(false);
        try (var server = SctpChannel.builder(udp[0]).name("server").unconnected();
             var client = SctpChannel.builder(udp[1]).name("client").packetLogging(true).connect()) {
            drive(() -> server.state() == SocketState.CONNECTED && client.state() == SocketState.CONNECTED, server, client);
            server.selectStream(StreamId.of(1)).send(PPID, bytes("ping"));
            drive(() -> client.pollMessage().isPresent(), server, client);
            handlerClass.getMethod("flush").invoke(handler);
            var dumps = out.toString().lines().filter(line -> line.contains("SCTP_PACKET"))
                    .map(line -> line.substring(line.indexOf(": ") + 2)).toList();
            // The INIT goes out first: ports 5000 and 5000, verification tag 0, then chunk type 1.
            assertTrue(dumps.getFirst().matches("O \\d\\d:\\d\\d:\\d\\d\\.\\d{3} 0000 13 88 13 88 00 00 00 00 .. .. .. .. 01 .* # SCTP_PACKET client"),
                    dumps::toString);
            assertTrue(dumps.stream().anyMatch(line -> line.startsWith("I ")), dumps::toString);
            assertTrue(dumps.stream().allMatch(line -> line.endsWith(" client")), dumps::toString);
        } finally {
            loggerClass.getMethod("removeHandler", handlerClass).invoke(logger, handler);
            loggerClass.getMethod("setLevel", level).invoke(logger, previous);
        }
    }

    @Test
    void jfrEventsAreRecorded() throws Exception {
        var names = List.of("sctp.PacketSent", "sctp.PacketReceived", "sctp.AssociationState", "sctp.RttMeasured");
        var file = Files.createTempFile("sctp", ".jfr");
        try (var recording = new Recording()) {
            names.forEach(name -> recording.enable(name).withoutThreshold());
            recording.start();
            var pair = channels(b -> b);
            try (var server = pair[0]; var client = pair[1]) {
                client.selectStream(StreamId.of(1)).send(PPID, bytes("ping"));
                drive(() -> client.metrics().orElseThrow().unacknowledgedDataCount() == 0, pair);
                assertTrue(server.pollMessage().isPresent());
            }
            recording.stop();
            recording.dump(file);
            var seen = new HashSet<String>();
            var states = new HashSet<String>();
            for (var event : RecordingFile.readAllEvents(file)) {
                seen.add(event.getEventType().getName());
                if (event.hasField("to")) {
                    states.add(event.getString("to"));
                }
            }
            assertTrue(seen.containsAll(names), seen::toString);
            assertTrue(states.contains("Established"), states::toString);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
