/*
 * Cause code 10: a COOKIE ECHO arrived while the association was shutting down. No value.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

/**
 * Has no fields, so every instance is equal and only the cause code tells it apart.
 */
public record CookieReceivedWhileShuttingDownErrorCause() implements ErrorCause {

    public static final int CODE = 10;

    public static CookieReceivedWhileShuttingDownErrorCause parse(RawParameter raw) throws ChunkParseException {
        // The type check matters for direct calls; ErrorCause.parse only routes code 10 here.
        if (raw.type() != CODE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // Any value bytes at all make the cause malformed rather than being skipped.
        if (raw.valueLength() != 0) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        return new CookieReceivedWhileShuttingDownErrorCause();
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // Only the header is written; the value offset it returns is unused because nothing
        // follows.
        Parameter.writeParameterHeader(CODE, 0, output, offset);
    }

    /**
     * Must stay 0 to match serializeTo, which writes no value bytes.
     */
    @Override public int valueSize() { return 0; }

    @Override public String toString() { return "Cookie received while shutting down"; }
}
