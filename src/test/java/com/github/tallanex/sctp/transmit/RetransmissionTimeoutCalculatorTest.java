package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.association.SctpOptions;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/// RTO from RTT samples, RFC 9260 section 6.3.1.
class RetransmissionTimeoutCalculatorTest {

    private static void assertMillis(double expected, Duration actual) {
        assertEquals(expected, actual.toNanos() / 1e6, 1e-3);
    }

    @Test
    void rtoFollowsSmoothedRttAndVarianceWithinItsBounds() {
        var rto = new RetransmissionTimeoutCalculator(SctpOptions.builder()
                .rtoInitial(Duration.ofSeconds(1)).rtoMin(Duration.ofMillis(100)).rtoMax(Duration.ofSeconds(2))
                .rttMax(Duration.ofSeconds(5)).minRttVariance(Duration.ZERO).build());
        assertMillis(1000, rto.rto());
        // C2: SRTT = R, RTTVAR = R/2, RTO = SRTT + 4 * RTTVAR.
        rto.observeRto(Duration.ofMillis(200));
        assertMillis(600, rto.rto());
        // C3: RTTVAR = 3/4 RTTVAR + 1/4 |SRTT - R'| with the old SRTT, then SRTT = 7/8 SRTT + 1/8 R'.
        rto.observeRto(Duration.ofMillis(300));
        assertMillis(212.5, rto.srtt());
        assertMillis(612.5, rto.rto());
        // A sample above rttMax is ignored.
        rto.observeRto(Duration.ofSeconds(6));
        assertMillis(612.5, rto.rto());
        // C6 and C7: clamped to RTO.min and RTO.max.
        for (var i = 0; i < 40; i++) {
            rto.observeRto(Duration.ofMillis(1));
        }
        assertMillis(100, rto.rto());
        rto.observeRto(Duration.ofMillis(4900));
        assertMillis(2000, rto.rto());
    }

    @Test
    void varianceFloorKeepsRtoAboveSteadyRttAndBogusFirstSampleDoesNotSeed() {
        var rto = new RetransmissionTimeoutCalculator(SctpOptions.builder()
                .rtoMin(Duration.ZERO).rttMax(Duration.ofSeconds(1)).minRttVariance(Duration.ofMillis(800)).build());
        rto.observeRto(Duration.ofSeconds(2));
        rto.observeRto(Duration.ofMillis(100));
        assertMillis(100, rto.srtt());
        // RTTVAR 50 ms is raised to the floor 800 / 8 = 100 ms.
        assertMillis(500, rto.rto());
        rto.observeRto(Duration.ofMillis(100));
        assertMillis(500, rto.rto());
    }
}
