/*
 * A 32-bit message id whose plus wraps on int overflow and whose ordering uses serial comparison;
 * it prints as unsigned.
 */
package com.github.tallanex.sctp.sequence;

public record MessageId(
        int value
) implements Comparable<MessageId> {

    public MessageId plus(int i) {
        return new MessageId(value + i);
    }

    @Override
    public int compareTo(MessageId other) {
        return SerialNumbers.compareSerial32(value, other.value);
    }

    @Override
    public String toString() {
        return Integer.toUnsignedString(value);
    }
}
