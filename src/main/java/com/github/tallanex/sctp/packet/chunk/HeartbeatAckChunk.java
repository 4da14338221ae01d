/*
 * Wraps a HEARTBEAT-ACK chunk whose whole value is a sequence of TLV parameters. parse hands the
 * value range of the source buffer to Parameter.parametersFromBytes. serializeTo writes the header
 * and then the same parameters through Tlv, with valueSize giving their total encoded size for the
 * header length.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.parameter.Parameter;

import java.util.List;

public record HeartbeatAckChunk(List<Parameter> parameters) implements Chunk {
    public static final int TYPE = 5;

    public static HeartbeatAckChunk parse(RawChunk raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }

        return new HeartbeatAckChunk(Parameter.parametersFromBytes(raw.source(), raw.valueOffset(), raw.valueLength()));
    }

    @Override
    public void serializeTo(byte[] out, int offset) {
        var pos = Chunk.writeChunkHeader(TYPE, 0, valueSize(), out, offset);
        Tlv.serializeSequence(parameters, out, pos);
    }

    @Override
    public int valueSize() {
        return Tlv.sequenceSize(parameters);
    }

    @Override
    public String toString() {
        return "HEARTBEAT-ACK";
    }
}
