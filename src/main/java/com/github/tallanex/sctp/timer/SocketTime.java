package com.github.tallanex.sctp.timer;

import java.time.Duration;
import java.util.Objects;

public record SocketTime(
        long nanos
) implements Comparable<SocketTime> {

    private static final SocketTime ZERO = new SocketTime(0);
    private static final SocketTime INFINITE_FUTURE = new SocketTime(Long.MAX_VALUE);

    public SocketTime {
        if (nanos < 0) {
            throw new IllegalArgumentException("nanos must not be negative: " + nanos);
        }
    }

    public static SocketTime zero() {
        return ZERO;
    }

    // The largest expressible point. Adding any Duration to it saturates here.
    public static SocketTime infiniteFuture() {
        return INFINITE_FUTURE;
    }

    public static SocketTime of(Duration sinceSocketCreation) {
        Objects.requireNonNull(sinceSocketCreation, "sinceSocketCreation");
        if (sinceSocketCreation.isNegative()) {
            throw new IllegalArgumentException("sinceSocketCreation must not be negative: "
                    + sinceSocketCreation);
        }
        return new SocketTime(toNanosSaturated(sinceSocketCreation));
    }

    public SocketTime plus(Duration duration) {
        Objects.requireNonNull(duration, "duration");
        if (duration.isNegative()) {
            throw new IllegalArgumentException("duration must not be negative: " + duration);
        }
        var result = nanos + toNanosSaturated(duration);
        // A non-negative duration overflows only by wrapping negative; clamp to the maximum.
        if (result < 0) {
            return INFINITE_FUTURE;
        }
        return new SocketTime(result);
    }

    public SocketTime minus(Duration duration) {
        Objects.requireNonNull(duration, "duration");
        if (duration.isNegative()) {
            throw new IllegalArgumentException("duration must not be negative: " + duration);
        }
        return new SocketTime(Math.max(0L, nanos - toNanosSaturated(duration)));
    }

    public Duration since(SocketTime earlier) {
        Objects.requireNonNull(earlier, "earlier");
        // Clamped to zero when earlier is actually later than this instant.
        return Duration.ofNanos(Math.max(0L, nanos - earlier.nanos));
    }

    @Override
    public int compareTo(SocketTime other) {
        return Long.compare(nanos, other.nanos);
    }

    // toNanos() throws for durations whose total nanoseconds overflow a long; any such
    // duration is by definition larger than every representable instant, so saturate.
    private static long toNanosSaturated(Duration duration) {
        try {
            return duration.toNanos();
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
