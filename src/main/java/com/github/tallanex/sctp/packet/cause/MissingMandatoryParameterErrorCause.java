/*
 * Cause code 2: a 32-bit count followed by that many 16-bit parameter types that were missing.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

import java.util.ArrayList;
import java.util.List;

public record MissingMandatoryParameterErrorCause(List<Integer> missingParameterTypes) implements ErrorCause {

    public static final int CODE = 2;

    public static MissingMandatoryParameterErrorCause parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != CODE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // The 4-byte count must be present even when no types follow.
        if (raw.valueLength() < 4) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        var count = raw.readU32(0);
        // readU32 returns raw bits, so a count with the top bit set reads negative and is
        // rejected; otherwise it must equal the 16-bit slots after the count, e.g. a value of 8
        // bytes requires a count of 2 (integer division, so with 9 bytes the last byte is
        // ignored).
        if (count < 0 || count != (raw.valueLength() - 4) / 2) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }
        // The count is already tied to the value length, so this capacity cannot exceed half the
        // value length.
        var types = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            // Type i starts at 4 + 2i, just past the count.
            types.add(raw.readU16(4 + 2 * i));
        }
        return new MissingMandatoryParameterErrorCause(types);
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Parameter.writeParameterHeader(CODE, valueSize(), output, offset);
        // The count is written from the list size, so the output always meets the check in parse.
        Wire.writeU32(output, p, missingParameterTypes.size());
        for (int i = 0; i < missingParameterTypes.size(); i++) {
            // Each Integer is unboxed, so a null entry throws NullPointerException; only its low
            // 16 bits reach the wire.
            Wire.writeU16(output, p + 4 + 2 * i, missingParameterTypes.get(i));
        }
    }

    /**
     * For example 3 missing types give 4 + 6 = 10 value bytes.
     */
    @Override public int valueSize() { return 4 + 2 * missingParameterTypes.size(); }

    @Override public String toString() {
        return "Missing mandatory parameter, types=" + missingParameterTypes;
    }
}
