package com.github.tallanex.sctp.sequence;

public final class SerialNumbers {

    private SerialNumbers() {
        throw new UnsupportedOperationException("SerialNumbers is a utility class");
    }

    // Returns 0 for equal; -1 if a is serial-less than b under u32 (mod 2^32);
    // otherwise 1. The wrap is implicit in the unsigned-long promotion, which
    // is what makes this correct across the uint32 wrap.
    public static int compareSerial32(int a, int b) {
        if (a == b) {
            return 0;
        }
        var ua = Integer.toUnsignedLong(a);
        var ub = Integer.toUnsignedLong(b);
        if ((ua < ub && ub - ua < (1L << 31)) || (ua > ub && ua - ub > (1L << 31))) {
            return -1;
        }
        return 1;
    }

    // Returns 0 for equal; -1 if a is serial-less than b; otherwise 1.
    // Both inputs must fit in u16.
    public static int compareSerial16(int a, int b) {
        assert (a & 0xFFFF) == a : "a is not a u16";
        assert (b & 0xFFFF) == b : "b is not a u16";
        if (a == b) {
            return 0;
        }
        if ((a < b && b - a < (1 << 15)) || (a > b && a - b > (1 << 15))) {
            return -1;
        }
        return 1;
    }
}
