/*
 * A run of buffered fragments between the start and end keys, together with flags for whether the
 * message's first and last fragments are present, the protocol id, and the payload pieces in key
 * order.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.PayloadProtocolId;

import java.util.ArrayDeque;

final class Interval<K extends ReassemblyKey<K>> {
    K start;
    K end;
    boolean hasBeginning;
    boolean hasEnd;
    PayloadProtocolId ppid;
    final ArrayDeque<byte[]> payload;

    Interval(K start, K end, boolean hasBeginning, boolean hasEnd, PayloadProtocolId ppid, byte[] payload) {
        this.start = start;
        this.end = end;
        this.hasBeginning = hasBeginning;
        this.hasEnd = hasEnd;
        this.ppid = ppid;
        this.payload = new ArrayDeque<>();
        this.payload.addLast(payload);
    }

    /**
     * A single piece is returned without copying; otherwise the pieces are concatenated in order,
     * so 3 and 5 bytes give an 8-byte array. Both paths empty the deque, so a second call no
     * longer returns the payload.
     */
    byte[] collectPayload() {
        if (payload.size() == 1)  {
            return payload.pollFirst();
        } else {
            var totalPayloadLength = 0;
            for (var part : payload) {
                totalPayloadLength += part.length;
            }
            var result = new byte[totalPayloadLength];
            var offset = 0;
            byte[] part;
            while ((part = payload.pollFirst()) != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
            return result;
        }
    }
}
