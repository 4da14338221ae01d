/*
 * Holds the value of a type-1 parameter as an opaque byte array. parse copies the whole value out
 * of the raw view. serializeTo writes a header whose length covers that array and then copies the
 * array back. Any value length, including zero, is accepted.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;

/**
 * <p>
 * Heartbeat information (opaque blob). Type = 1.
 *
 * <pre>
 *  0                   1                   2                   3
 *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |    Heartbeat Info Type=1      |         HB Info Length        |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * /                  Sender-Specific Heartbeat Info               /
 * /                                                               /
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */
public record HeartbeatInfoParameter(byte[] info) implements Parameter {

    public static final int TYPE = 0x0001;

    /**
     * <p>
     * Parses a Heartbeat Information parameter.
     */
    public static HeartbeatInfoParameter parse(RawParameter raw) throws ChunkParseException {
        if (raw.type() != TYPE) {
            throw new ChunkParseException(ChunkParseException.Kind.INVALID_TYPE);
        }
        // copyValueRange uses Arrays.copyOfRange, so info is an array separate from the packet
        // buffer and stays valid after that buffer is reused.
        return new HeartbeatInfoParameter(raw.copyValueRange(0, raw.valueLength()));
    }

    /**
     * <p>
     * Serializes this parameter.
     */
    @Override
    public void serializeTo(byte[] output, int offset) {
        // The header length is 4 plus info.length, so an 8-byte info gives 12. Bytes beyond the
        // value, up to a 4-byte boundary, are not written here.
        var p = Parameter.writeParameterHeader(TYPE, info.length, output, offset);
        System.arraycopy(info, 0, output, p, info.length);
    }

    @Override
    public int valueSize() {
        return info.length;
    }

    @Override
    public String toString() {
        return "Heartbeat Info parameter, info_length=" + info.length;
    }
}
