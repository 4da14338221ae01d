/*
 * An unsigned 32-bit outgoing message id; plus wraps on overflow and no ordering is defined.
 */
package com.github.tallanex.sctp.sequence;

public record OutgoingMessageId(
        int value
) {
    public OutgoingMessageId plus(int i) {
        return new OutgoingMessageId(value + i);
    }

    @Override
    public String toString() {
        return Integer.toUnsignedString(value);
    }
}
