/*
 * Defines the closed set of chunk kinds that Socket.handleInput dispatches over. On input,
 * SctpPacket.fromBytes splits off a RawChunk and hands it to parse, which picks the concrete parser
 * by type and keeps anything unrecognized as an UnknownChunk. On output, each concrete type calls
 * writeChunkHeader and writes its value at the offset that call returns.
 */
package com.github.tallanex.sctp.packet.chunk;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.Wire;

public sealed interface Chunk extends Tlv
        permits DataChunk, IDataChunk, InitChunk, InitAckChunk, SackChunk, AbortChunk,
                ShutdownChunk, ShutdownAckChunk, ErrorChunk, CookieEchoChunk, CookieAckChunk,
                HeartbeatRequestChunk, HeartbeatAckChunk, ShutdownCompleteChunk, ReConfigChunk,
                ForwardTsnChunk, IForwardTsnChunk, UnknownChunk {

    /**
     * Every value is preceded by one byte of type, one byte of flags and two bytes of length.
     */
    int CHUNK_HEADER_SIZE = 4;

    /**
     * Writes the 4-byte chunk header (type, flags, length) and returns the offset where the value
     * should be written. The length field counts the header as well as the value.
     */
    static int writeChunkHeader(int type, int flags, int valueLength, byte[] output, int offset) {
        output[offset] = (byte) type;
        output[offset + 1] = (byte) flags;
        Wire.writeU16(output, offset + 2, CHUNK_HEADER_SIZE + valueLength);
        return offset + CHUNK_HEADER_SIZE;
    }

    /**
     * Dispatches on the type field. If a dedicated parser rejects the value, ChunkParseException
     * propagates instead of falling back to UnknownChunk.
     */
    static Chunk parse(RawChunk raw) throws ChunkParseException {
        return switch (raw.type()) {
            case DataChunk.TYPE -> DataChunk.parse(raw);
            case IDataChunk.TYPE -> IDataChunk.parse(raw);
            case InitChunk.TYPE -> InitChunk.parse(raw);
            case InitAckChunk.TYPE -> InitAckChunk.parse(raw);
            case SackChunk.TYPE -> SackChunk.parse(raw);
            case AbortChunk.TYPE -> AbortChunk.parse(raw);
            case ShutdownChunk.TYPE -> ShutdownChunk.parse(raw);
            case ShutdownAckChunk.TYPE -> ShutdownAckChunk.parse(raw);
            case ErrorChunk.TYPE -> ErrorChunk.parse(raw);
            case CookieEchoChunk.TYPE -> CookieEchoChunk.parse(raw);
            case CookieAckChunk.TYPE -> CookieAckChunk.parse(raw);
            case HeartbeatRequestChunk.TYPE -> HeartbeatRequestChunk.parse(raw);
            case HeartbeatAckChunk.TYPE -> HeartbeatAckChunk.parse(raw);
            case ShutdownCompleteChunk.TYPE -> ShutdownCompleteChunk.parse(raw);
            case ReConfigChunk.TYPE -> ReConfigChunk.parse(raw);
            case ForwardTsnChunk.TYPE -> ForwardTsnChunk.parse(raw);
            case IForwardTsnChunk.TYPE -> IForwardTsnChunk.parse(raw);
            default -> UnknownChunk.parse(raw);
        };
    }
}
