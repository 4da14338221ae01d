/*
 * Decodes and encodes an INIT-ACK chunk. Its value has 16 fixed bytes (initiate tag, advertised
 * receiver window, outbound and inbound stream counts, initial TSN), followed by optional TLV
 * parameters. parse reads the fixed fields and passes the remaining value range to
 * Parameter.parametersFromBytes. serializeTo writes the fields in the same order and then appends
 * the parameters through Tlv.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.packet.parameter.Parameter;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.List;

public record InitAckChunk(
        int initiateTag,
        int aRwnd,
        int nbrOutboundStreams,
        int nbrInboundStreams,
        TransmissionSequenceNumber initialTsn,
        List<Parameter> parameters
) implements Chunk {
    public static final int TYPE = 2;

    public static InitAckChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }

        // The fixed fields need 16 bytes; anything beyond them is treated as parameters, so a
        // value of exactly 16 bytes yields an empty parameter range.
        if (raw.valueLength() < 16) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        }

        // The tag and window are unsigned 32-bit wire values held in signed ints, so values above
        // 2^31-1 appear negative; this is why toString prints them with Integer.toUnsignedString.
        var tag = raw.readU32(0);
        var rwnd = raw.readU32(4);
        var outbound = raw.readU16(8);
        var inbound = raw.readU16(10);
        var tsn = new TransmissionSequenceNumber(raw.readU32(12));

        var params = Parameter.parametersFromBytes(
                raw.source(),
                raw.valueOffset() + 16,
                raw.valueLength() - 16
        );

        return new InitAckChunk(tag, rwnd, outbound, inbound, tsn, params);
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var pos = Chunk.writeChunkHeader(TYPE, 0, valueSize(), out, offset);

        Wire.writeU32(out, pos, initiateTag);
        Wire.writeU32(out, pos + 4, aRwnd);
        Wire.writeU16(out, pos + 8, nbrOutboundStreams);
        Wire.writeU16(out, pos + 10, nbrInboundStreams);
        Wire.writeU32(out, pos + 12, initialTsn.value());

        Tlv.serializeSequence(parameters, out, pos + 16);
    }

    @Override
    public int valueSize() {
        // The header length covers the 16 fixed bytes plus the whole encoded parameter sequence.
        return 16 + Tlv.sequenceSize(parameters);
    }

    @Override
    public String toString() {
        return "INIT-ACK, initiate_tag=" + Integer.toUnsignedString(initiateTag) + ", initial_tsn=" + Integer.toUnsignedString(initialTsn.value());
    }
}
