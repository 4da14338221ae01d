package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;

/**
 * A stream position skipped when advancing the cumulative TSN via a Forward TSN / I-Forward TSN.
 *
 * <p>The two chunk kinds express the position differently, so each variant carries its own
 * identifier. The sealed hierarchy lets the receiver pattern-match exhaustively over the two
 * variants.
 */
public sealed interface SkippedStream permits SkippedStream.ForwardTsn, SkippedStream.IForwardTsn {
    /**
     * A skipped position carried by a Forward TSN.
     *
     * @param streamId the stream identifier whose SSN is skipped
     * @param ssn the skipped stream sequence number
     */
    record ForwardTsn(StreamId streamId, StreamSequenceNumber ssn) implements SkippedStream {
    }

    /**
     * A skipped position carried by an I-Forward TSN.
     *
     * @param streamKey the stream whose MID is skipped
     * @param mid the skipped message identifier
     */
    record IForwardTsn(StreamKey streamKey, MessageId mid) implements SkippedStream {
    }
}
