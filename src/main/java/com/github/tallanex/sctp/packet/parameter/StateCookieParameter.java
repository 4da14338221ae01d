/*
 * Holds a type-7 parameter's value as an opaque byte array copied out of the raw view. It writes
 * the array back with a header whose length is 4 plus the cookie size. Any length, including zero,
 * is accepted.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * State Cookie parameter (opaque blob). Type = 7.
 */
public record StateCookieParameter(byte[] cookie) implements Parameter {

    public static final int TYPE = 0x0007;

    public static StateCookieParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        return new StateCookieParameter(raw.copyValueRange(0, raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // For a 20-byte cookie the header length is 24, and the cookie bytes follow immediately
        // after the header.
        var p = Parameter.writeParameterHeader(TYPE, cookie.length, output, offset);
        System.arraycopy(cookie, 0, output, p, cookie.length);
    }

    @Override public int valueSize() { return cookie.length; }

    @Override public String toString() { return "State cookie, cookie_length=" + cookie.length; }
}
