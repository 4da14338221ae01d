/*
 * Wraps a 32-bit fragment number that is ordered by serial arithmetic, so values just past the
 * wrap compare greater than values just below it.
 */
package com.github.tallanex.sctp.sequence;

public record FragmentSequenceNumber(
        int value
) implements Comparable<FragmentSequenceNumber> {

    public FragmentSequenceNumber plus(int i) {
        return new FragmentSequenceNumber(value + i);
    }

    /**
     * Subtracts the serially smaller value from the larger one and reads the difference as
     * unsigned, so 5 and 0xFFFFFFFE are 7 apart.
     */
    public long distanceTo(FragmentSequenceNumber other) {
        return compareTo(other) > 0
                ? Integer.toUnsignedLong(value - other.value)
                : Integer.toUnsignedLong(other.value - value);
    }

    @Override
    public int compareTo(FragmentSequenceNumber other) {
        return SerialNumbers.compareSerial32(value, other.value);
    }

    @Override
    public String toString() {
        return Integer.toUnsignedString(value);
    }
}
