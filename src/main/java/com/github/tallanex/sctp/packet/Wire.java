package com.github.tallanex.sctp.packet;

/**
 * Reads and writes unsigned big-endian (network byte order) integers in a byte array at a given
 * offset. The reads return the bits in a Java int or long; callers that need the unsigned value of
 * a 32-bit field widen it themselves.
 */
public final class Wire {
    private Wire() {
    }

    public static int readU16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static int readU32(byte[] data, int offset) {
        return (readU16(data, offset) << 16) | readU16(data, offset + 2);
    }

    public static long readU64(byte[] data, int offset) {
        return ((long) readU32(data, offset) << 32) | Integer.toUnsignedLong(readU32(data, offset + 4));
    }

    public static void writeU16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    public static void writeU32(byte[] data, int offset, int value) {
        writeU16(data, offset, value >>> 16);
        writeU16(data, offset + 2, value);
    }

    public static void writeU64(byte[] data, int offset, long value) {
        writeU32(data, offset, (int) (value >>> 32));
        writeU32(data, offset + 4, (int) value);
    }
}
