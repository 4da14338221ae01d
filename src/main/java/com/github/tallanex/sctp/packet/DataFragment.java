package com.github.tallanex.sctp.packet;

import com.github.tallanex.sctp.PayloadProtocolId;
import com.github.tallanex.sctp.sequence.FragmentSequenceNumber;
import com.github.tallanex.sctp.sequence.MessageId;
import com.github.tallanex.sctp.sequence.StreamKey;
import com.github.tallanex.sctp.sequence.StreamSequenceNumber;

/**
 * One DATA or I-DATA payload fragment together with its stream and sequencing information.
 */
public record DataFragment(
        StreamKey streamKey,
        StreamSequenceNumber ssn,
        MessageId mid,
        FragmentSequenceNumber fsn,
        PayloadProtocolId ppid,
        byte[] payload,
        boolean isBeginning,
        boolean isEnd
) {}
