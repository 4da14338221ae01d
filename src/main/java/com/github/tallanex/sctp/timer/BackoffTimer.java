package com.github.tallanex.sctp.timer;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.OptionalInt;

public final class BackoffTimer {
    /**
     * Bound on the per-retransmit timeout.
     */
    public static final Duration MAX_DURATION = Duration.ofSeconds(86_400);

    /**
     * Largest number of retransmits that can be configured.
     */
    public static final long MAX_RESTARTS = 4_294_967_295L;

    // Cap on the exponent used by the exponential backoff.
    private static final long MAX_BACKOFF_COUNT = 10L;

    private Duration baseDuration;
    private final BackoffAlgorithm backoffAlgorithm;
    private long expirationCount;
    private final long maxRestarts;
    private final Duration maxBackoffDuration;
    private SocketTime nextExpiry;

    public BackoffTimer(Duration initDuration, BackoffAlgorithm backoffAlgorithm,
                        OptionalInt maxRestarts, Optional<Duration> maxBackoffDuration) {
        this.baseDuration = initDuration;
        this.backoffAlgorithm = backoffAlgorithm;
        this.expirationCount = 0L;
        // An absent maxRestarts means MAX_RESTARTS; otherwise treat the int as an unsigned count.
        this.maxRestarts = maxRestarts.isPresent()
                ? Integer.toUnsignedLong(maxRestarts.getAsInt())
                : MAX_RESTARTS;
        // The default and any caller supplied bound are both clamped to MAX_DURATION.
        var requestedMax = maxBackoffDuration.orElse(MAX_DURATION);
        this.maxBackoffDuration = requestedMax.compareTo(MAX_DURATION) < 0
                ? requestedMax
                : MAX_DURATION;
        this.nextExpiry = null;
    }

    private Duration backoffDuration() {
        var d = switch (backoffAlgorithm) {
            case FIXED -> baseDuration;
            case EXPONENTIAL -> {
                // The exponent is the number of expirations so far: the first run lasts the
                // initial duration and each expiry doubles it. Cap the exponent so very high
                // expiration counts cannot overflow the shift.
                var exponent = Math.min(expirationCount, MAX_BACKOFF_COUNT);
                var factor = 1L << exponent;
                yield saturatingMultiply(baseDuration, factor);
            }
        };
        return d.compareTo(maxBackoffDuration) < 0 ? d : maxBackoffDuration;
    }

    private static Duration saturatingMultiply(Duration d, long factor) {
        try {
            return d.multipliedBy(factor);
        } catch (ArithmeticException e) {
            // Only reachable if the base duration itself is already astronomically large;
            // the caller clamps the result to maxBackoffDuration immediately after this.
            return ChronoUnit.FOREVER.getDuration();
        }
    }

    // A timer is "running" iff nextExpiry != null.
    private SocketTime computeExpiry(SocketTime now) {
        if (baseDuration.isZero()) {
            return null;
        }
        return now.plus(backoffDuration());
    }

    // Returns true iff an expiration was dispatched. After maxRestarts expirations,
    // nextExpiry becomes null but the current call still returns true.
    public boolean expire(SocketTime currentTime) {
        var currentExpiry = nextExpiry;
        if (currentExpiry == null) {
            return false;
        }
        if (currentExpiry.compareTo(currentTime) > 0) {
            return false;
        }

        // The count saturates at MAX_RESTARTS.
        var canRestart = expirationCount < maxRestarts;
        expirationCount = Math.min(expirationCount + 1L, MAX_RESTARTS);

        nextExpiry = canRestart ? computeExpiry(currentExpiry) : null;

        return true;
    }

    public SocketTime nextExpiry() {
        return nextExpiry;
    }

    public boolean isRunning() {
        return nextExpiry != null;
    }

    public void stop() {
        nextExpiry = null;
    }

    public void start(SocketTime currentTime) {
        // Starting from scratch resets the backoff so the next interval is base duration.
        expirationCount = 0L;
        nextExpiry = computeExpiry(currentTime);
    }

    public void setDuration(Duration duration) {
        baseDuration = duration;
    }

    public Duration duration() {
        return baseDuration;
    }
}
