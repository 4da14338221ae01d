/*
 * Cause code 9: the TSN of a DATA or I-DATA chunk that carried no user data.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.packet.parameter.RawParameter;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

public record NoUserDataErrorCause(TransmissionSequenceNumber tsn) implements ErrorCause {

    public static final int CODE = 9;

    public static NoUserDataErrorCause parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != CODE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // The value must be exactly one 32-bit TSN; shorter or longer values are rejected.
        if (raw.valueLength() != 4) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        // The raw bits go into the TSN unchanged, so TSNs at or above 2^31 are held as negative
        // ints and still round-trip.
        return new NoUserDataErrorCause(new TransmissionSequenceNumber(raw.readU32(0)));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // The value length is fixed at 4, the same figure valueSize reports.
        var p = Parameter.writeParameterHeader(CODE, 4, output, offset);
        // Writes the same 32 bits parse read, so a parsed cause reserializes byte for byte.
        Wire.writeU32(output, p, tsn.value());
    }

    /**
     * Always 4, matching the single TSN field written by serializeTo.
     */
    @Override public int valueSize() { return 4; }

    @Override public String toString() { return "No user data, tsn=" + tsn; }
}
