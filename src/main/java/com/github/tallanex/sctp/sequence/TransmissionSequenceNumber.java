/*
 * A 32-bit transmission sequence number with wrapping plus and minus, serial ordering, and an
 * unsigned gap between two numbers.
 */
package com.github.tallanex.sctp.sequence;

public record TransmissionSequenceNumber(
        int value
) implements Comparable<TransmissionSequenceNumber> {

    public TransmissionSequenceNumber plus(int i) {
        return new TransmissionSequenceNumber(value + i);
    }

    public TransmissionSequenceNumber minus(int i) {
        return new TransmissionSequenceNumber(value - i);
    }

    /**
     * Subtracts the serially smaller value from the larger one, so the gap from 0xFFFFFFFF to 1 is
     * 2, not about four billion.
     */
    public long distanceTo(TransmissionSequenceNumber other) {
        return compareTo(other) > 0
                ? Integer.toUnsignedLong(value - other.value)
                : Integer.toUnsignedLong(other.value - value);
    }

    @Override
    public int compareTo(TransmissionSequenceNumber other) {
        return SerialNumbers.compareSerial32(value, other.value);
    }

    @Override
    public String toString() {
        return Integer.toUnsignedString(value);
    }
}
