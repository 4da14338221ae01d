package com.github.tallanex.sctp.transmit;

import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

/**
 * A chunk has been sent with the provided TSN.
 */
public record SentChunk(TransmissionSequenceNumber tsn, DataFragment data) {}
