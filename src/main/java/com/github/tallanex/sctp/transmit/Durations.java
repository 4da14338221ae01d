package com.github.tallanex.sctp.transmit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Duration;

/**
 * Duration conversion helpers not provided by {@link Duration} itself.
 */
public final class Durations {
    private static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(1_000_000_000L);
    private static final BigInteger NANOS_PER_SECOND_BIG = BigInteger.valueOf(1_000_000_000L);

    private Durations() {
        throw new UnsupportedOperationException("Durations is a utility class");
    }

    /**
     * Builds a {@link Duration} from a floating point number of seconds.
     *
     * <p>Negative values, values too large to represent, NaN and infinity are rejected.
     *
     * @param seconds the number of seconds, must not be negative
     * @return the duration
     * @throws IllegalArgumentException if the value can not be converted
     */
    public static Duration ofSecondsDouble(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds)) {
            throw new IllegalArgumentException(
                    "can not convert float seconds to Duration: value is either too big or NaN"
            );
        } else if (seconds < 0) {
            throw new IllegalArgumentException(
                    "can not convert float seconds to Duration: value is negative"
            );
        }

        var totalNanos = new BigDecimal(seconds)
                .multiply(NANOS_PER_SECOND)
                .setScale(0, RoundingMode.HALF_EVEN)
                .toBigIntegerExact();
        var withSeconds = totalNanos.divideAndRemainder(NANOS_PER_SECOND_BIG);

        try {
            return Duration.ofSeconds(
                    withSeconds[0].longValueExact(),
                    withSeconds[1].longValue()
            );
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "can not convert float seconds to Duration: value is either too big or NaN",
                    e
            );
        }
    }

    /**
     * Converts a {@link Duration} to a floating point number of seconds.
     *
     * @param duration the duration
     * @return the number of seconds as a {@code double}
     */
    public static double toSecondsDouble(Duration duration) {
        return duration.getSeconds() + duration.getNano() / 1_000_000_000.0;
    }
}
