/*
 * Holds one unsigned 32-bit method identifier and checks its range whenever an instance is built.
 * parse first checks the raw parameter's type and its 4-byte value length, then reads the value,
 * and serializeTo writes the value after the shared parameter header.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.ZeroChecksumMethod;
import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;

/**
 * Zero Checksum Acceptable Parameter.
 * Type 0x8001, Value 4 bytes (method identifier, unsigned 32-bit).
 *
 * <p>The two known values are modelled as {@link ZeroChecksumMethod}; any other
 * unsigned 32-bit value is accepted via {@link #ZeroChecksumAcceptableParameter(long)}.
 *
 * @see ZeroChecksumMethod
 */
public record ZeroChecksumAcceptableParameter(long method) implements Parameter {
    public static final int TYPE = 0x8001;

    public ZeroChecksumAcceptableParameter(long method) {
        // The record stores a long, so this check rejects negatives and anything above 0xFFFFFFFF;
        // for example 0x1_0000_0000L throws.
        if (method < 0 || method > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("method must be an unsigned 32-bit integer: " + method);
        }
        this.method = method;
    }

    public ZeroChecksumAcceptableParameter(ZeroChecksumMethod method) {
        this(wireValue(method));
    }

    private static long wireValue(ZeroChecksumMethod method) {
        return switch (method) {
            case NONE -> 0;
            case LOWER_LAYER_DTLS -> 1;
        };
    }

    public ZeroChecksumMethod errorDetectionMethod() {
        // Any value other than 1 maps to NONE, including identifiers such as 2 that have no enum
        // constant, so this does not round-trip unknown values.
        return method == 1 ? ZeroChecksumMethod.LOWER_LAYER_DTLS : ZeroChecksumMethod.NONE;
    }

    public static ZeroChecksumAcceptableParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        if (raw.valueLength() != 4) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        // readU32 yields a signed int, and toUnsignedLong turns a raw -1 into 4294967295 so that
        // the range check in the constructor passes.
        return new ZeroChecksumAcceptableParameter(Integer.toUnsignedLong(raw.readU32(0)));
    }

    @Override
    public void serializeTo(byte[] output, int offset) {
        int valueOffset = Parameter.writeParameterHeader(TYPE, valueSize(), output, offset);
        // The cast keeps the low 32 bits, which is the same bit pattern that parse reads back.
        Wire.writeU32(output, valueOffset, (int) method);
    }

    @Override
    public int valueSize() {
        return 4;
    }

    @Override
    public String toString() {
        return "Zero Checksum Acceptable, method=" + method;
    }
}
