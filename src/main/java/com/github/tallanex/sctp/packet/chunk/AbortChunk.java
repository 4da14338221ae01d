/*
 * Models a chunk of type 0x06 whose value is a sequence of error causes. Bit 0 of the flags (T)
 * says whether the verification tag was reflected from the peer.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.cause.ErrorCause;

import java.util.List;

public record AbortChunk(boolean tagReflected, List<ErrorCause> errorCauses) implements Chunk {

    public static final int TYPE = 0x06;

    public static AbortChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        var causes = ErrorCause.causesFromBytes(raw.source(), raw.valueOffset(), raw.valueLength());
        return new AbortChunk((raw.flags() & 0x01) != 0, causes);
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Chunk.writeChunkHeader(TYPE, tagReflected ? 0x01 : 0x00, valueSize(), output, offset);
        Tlv.serializeSequence(errorCauses, output, p);
    }

    @Override public int valueSize() { return Tlv.sequenceSize(errorCauses); }

    @Override public String toString() {
        return "ABORT, tag_reflected=" + tagReflected + ", causes=" + errorCauses;
    }
}
