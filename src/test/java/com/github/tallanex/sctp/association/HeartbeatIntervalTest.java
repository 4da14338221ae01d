package com.github.tallanex.sctp.association;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/// The time between heartbeats on an idle association: the heartbeat interval, plus the current
/// RTO when the interval includes the round-trip time (RFC 9260 section 8.3).
class HeartbeatIntervalTest {

    @Test
    void intervalIncludesTheRtoOnlyWhenAsked() {
        // Each side sends its own HEARTBEATs and acknowledges the peer's.
        assertEquals(2 * 10, packetsSentInTenSeconds(false));
        assertEquals(2 * 5, packetsSentInTenSeconds(true));
    }

    private static long packetsSentInTenSeconds(boolean includeRtt) {
        var pair = new EnginePair(SctpOptions.builder()
                .heartbeatInterval(Duration.ofSeconds(1))
                .rtoMin(Duration.ofSeconds(1))
                .heartbeatIntervalIncludeRtt(includeRtt)
                .build());
        var before = pair.server.metrics().orElseThrow().sentPackets();
        for (var i = 0; i < 100; i++) {
            pair.advance(Duration.ofMillis(100));
        }
        return pair.server.metrics().orElseThrow().sentPackets() - before;
    }
}
