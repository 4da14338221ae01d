/*
 * Models a chunk of type 0x07 whose value is exactly one 32-bit cumulative TSN ack. parse checks
 * the type and length before reading, and serializeTo writes the header with the TSN right after
 * it.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

public record ShutdownChunk(TransmissionSequenceNumber cumulativeTsnAck) implements Chunk {

    public static final int TYPE = 0x07;

    public static ShutdownChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        // Requiring exactly 4 bytes guarantees that the 32-bit read at value offset 0 stays inside
        // the value.
        if (raw.valueLength() != 4) throw new ChunkParseException(ChunkParseException.Kind.INVALID_LENGTH);
        return new ShutdownChunk(new TransmissionSequenceNumber(raw.readU32(0)));
    }

    @Override public void serializeTo(byte[] output, int offset) {
        var p = Chunk.writeChunkHeader(TYPE, 0, 4, output, offset);
        // p is the offset just past the header, as returned by writeChunkHeader.
        Wire.writeU32(output, p, cumulativeTsnAck.value());
    }

    @Override public int valueSize() { return 4; }

    @Override public String toString() {
        return "SHUTDOWN cumulative_tsn_ack=" + cumulativeTsnAck;
    }
}
