/*
 * Serializable snapshot of an association: verification tags, initial TSNs, tie tag, capabilities,
 * and outgoing and incoming stream state split into nested records. Each nested record implements
 * Serializable with its own serialVersionUID, so the whole tree can be written with Java
 * serialization.
 */
package com.github.tallanex.sctp;

import java.io.Serializable;
import java.util.List;

public record SuspendedAssociation(
        State socketState,
        long myVerificationTag,
        long myInitialTsn,
        long peerVerificationTag,
        long peerInitialTsn,
        long tieTag,
        Capabilities capabilities,
        Transmission transmission,
        Receive receive
) implements Serializable {

    /**
     * Changing this or any nested serialVersionUID makes earlier serialized snapshots fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Has only two states, unlike SocketState, which also has connecting and shutting down.
     */
    public enum State {
        CLOSED,
        CONNECTED
    }

    public record Capabilities(
            boolean partialReliability,
            boolean messageInterleaving,
            boolean reconfig,
            boolean zeroChecksum,
            int negotiatedMaximumIncomingStreams,
            int negotiatedMaximumOutgoingStreams
    ) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public record Transmission(
            long nextTsn,
            long nextResetReqSn,
            long cwnd,
            long advertisedReceiverWindow,
            long ssthresh,
            long partialBytesAcked,
            List<OutgoingStream> streams
    ) implements Serializable {
        private static final long serialVersionUID = 1L;

        public Transmission {
            // Copies the list so that later changes to the caller's list do not alter the
            // snapshot; a null list or element throws NullPointerException.
            streams = List.copyOf(streams);
        }
    }

    public record OutgoingStream(
            int id,
            int nextSsn,
            long nextUnorderedMid,
            long nextOrderedMid,
            int priority
    ) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public record Receive(
            boolean seenPacket,
            long lastCumulativeAckedTsn,
            long lastAssembledTsn,
            long lastCompletedDeferredResetReqSn,
            long lastCompletedResetReqSn,
            List<OrderedStream> orderedStreams,
            List<UnorderedStream> unorderedStreams
    ) implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Both stream lists are copied the same way, so neither may be null or contain nulls.
         */
        public Receive {
            orderedStreams = List.copyOf(orderedStreams);
            unorderedStreams = List.copyOf(unorderedStreams);
        }
    }

    public record OrderedStream(int id, long nextSsn) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public record UnorderedStream(int id) implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
