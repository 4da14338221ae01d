/*
 * Checks BackoffTimer, which is armed with start, reports expiry through expire and is read back
 * through nextExpiry and isRunning. The constructor takes a base duration, a backoff algorithm, an
 * optional limit on restarts and an optional cap on the duration. After an expiry, the next expiry
 * is set from the one that just passed.
 */
package com.github.tallanex.sctp.timer;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Optional;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.*;

/// The timers behind T1, T2, T3-rtx and the delayed ack.
class BackoffTimerTest {

    private static SocketTime at(long millis) {
        return SocketTime.of(Duration.ofMillis(millis));
    }

    @Test
    void exponentialBackoffDoublesEachExpiryUpToTheCapAndRestartsFromTheBase() {
        var timer = new BackoffTimer(Duration.ofMillis(100), BackoffAlgorithm.EXPONENTIAL,
                OptionalInt.empty(), Optional.of(Duration.ofMillis(500)));
        timer.start(at(0));
        assertFalse(timer.expire(at(99)));
        assertEquals(at(100), timer.nextExpiry());
        // RFC 9260 6.3.3 E2: each expiry doubles the timeout (RTO <- RTO * 2).
        var expected = new long[] {300, 700, 1200, 1700};
        for (var next : expected) {
            assertTrue(timer.expire(timer.nextExpiry()));
            assertEquals(at(next), timer.nextExpiry());
        }
        // 1600 is still before the pending expiry at 1700.
        assertFalse(timer.expire(at(1600)));

        // A new RTO applies from the next start, which also resets the backoff.
        timer.setDuration(Duration.ofMillis(40));
        timer.start(at(2000));
        // 2000 + 40, with no doubling carried over.
        assertEquals(at(2040), timer.nextExpiry());
        timer.stop();
        assertFalse(timer.isRunning());
        assertFalse(timer.expire(at(5000)));
    }

    @Test
    void timerStopsAfterItsLastAllowedRestart() {
        var timer = new BackoffTimer(Duration.ofMillis(50), BackoffAlgorithm.FIXED,
                OptionalInt.of(2), Optional.empty());
        timer.start(at(0));
        assertTrue(timer.expire(at(50)));
        assertEquals(at(100), timer.nextExpiry());
        assertTrue(timer.expire(at(100)));
        assertEquals(at(150), timer.nextExpiry());
        // The third expiry still reports true, but no restarts are left, so the timer stops.
        assertTrue(timer.expire(at(150)));
        assertFalse(timer.isRunning());
        assertFalse(timer.expire(at(1000)));

        // A zero duration means start leaves the timer off.
        var off = new BackoffTimer(Duration.ZERO, BackoffAlgorithm.EXPONENTIAL, OptionalInt.empty(), Optional.empty());
        off.start(at(0));
        assertFalse(off.isRunning());
    }
}
