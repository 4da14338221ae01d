package com.github.tallanex.sctp.packet;

/**
 * 4-byte padding arithmetic as it pertains to SCTP packets. Chunks are
 * required to be padded to a 4-byte boundary; this file centralises the
 * rounding and predicate operations needed for that.
 */
public final class SctpMath {
    private SctpMath() {
        throw new UnsupportedOperationException("SctpMath is a utility class");
    }

    /**
     * Rounds an integer up to the next multiple of 4.
     *
     * @param a The length to round up
     * @return the next multiple of 4 greater than or equal to <code>a</code>
     */
    public static int roundUpTo4(int a) {
        return (a + 3) & ~3;
    }

    /**
     * Rounds a long up to the next multiple of 4.
     *
     * @param a The long to round up
     * @return the next multiple of 4 greater than or equal to <code>a</code>
     */
    public static long roundUpTo4(long a) {
        return (a + 3) & ~3L;
    }

    /**
     * Rounds an integer down to the previous multiple of 4.
     *
     * @param a The int to round down
     * @return the next multiple of 4 lesser than or equal to <code>a</code>
     */
    public static int roundDownTo4(int a) {
        return a & ~3;
    }

    /**
     * Rounds a long down to the previous multiple of 4.
     *
     * @param a The long to round down
     * @return the next multiple of 4 lesser than or equal to <code>a</code>
     */
    public static long roundDownTo4(long a) {
        return a & ~3L;
    }

    /**
     * Whether the provided int is divisible by 4
     *
     * @param a The int
     * @return true if divisible, false otherwise
     */
    public static boolean isDivisibleBy4(int a) {
        return a % 4 == 0;
    }

    /**
     * Whether the provided long is divisible by 4
     *
     * @param a The long
     * @return true if divisible, false otherwise
     */
    public static boolean isDivisibleBy4(long a) {
        return a % 4 == 0;
    }
}
