/*
 * Models a chunk of type 0x09 (Operation Error) whose value is a sequence of error causes.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.cause.ErrorCause;

import java.util.List;

/**
 * Flags are ignored on parse and written as 0, so any flag bits a peer set are lost on
 * reserialization.
 */
public record ErrorChunk(List<ErrorCause> errorCauses) implements Chunk {

    public static final int TYPE = 0x09;

    public static ErrorChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // The causes are parsed straight from the raw chunk's value range; one known cause that
        // fails its own check makes the whole chunk fail.
        return new ErrorChunk(ErrorCause.causesFromBytes(raw.source(), raw.valueOffset(), raw.valueLength()));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        // valueSize is computed before anything is written, so the header length covers every
        // cause.
        var p = Chunk.writeChunkHeader(TYPE, 0, valueSize(), output, offset);
        Tlv.serializeSequence(errorCauses, output, p);
    }

    /**
     * Derived from the cause list, so it changes whenever the list does.
     */
    @Override public int valueSize() { return Tlv.sequenceSize(errorCauses); }

    @Override public String toString() { return "ERROR, causes=" + errorCauses; }
}
