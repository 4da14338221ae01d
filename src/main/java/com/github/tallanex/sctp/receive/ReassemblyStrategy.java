/*
 * Contract for turning fragments into messages, one implementation per reassembly mode. add
 * returns the net change in bytes the strategy holds, and handleForwardTsn returns the bytes it no
 * longer holds. Both pass each finished message to onReassembled, whose own byte accounting
 * ReassemblyQueue relies on. The handover methods save and restore per-stream state.
 */
package com.github.tallanex.sctp.receive;

import com.github.tallanex.sctp.Message;
import com.github.tallanex.sctp.StreamId;
import com.github.tallanex.sctp.SuspendedAssociation;
import com.github.tallanex.sctp.association.HandoverReadiness;
import com.github.tallanex.sctp.packet.DataFragment;
import com.github.tallanex.sctp.packet.SkippedStream;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

import java.util.List;
import java.util.function.Consumer;

interface ReassemblyStrategy {

    int add(TransmissionSequenceNumber tsn, DataFragment data, Consumer<Message> onReassembled);
    int handleForwardTsn(TransmissionSequenceNumber newCumulativeAck, List<? extends SkippedStream> skippedStreams, Consumer<Message> onReassembled);

    void resetStreams(List<StreamId> streams);

    HandoverReadiness handoverReadiness();
    List<SuspendedAssociation.OrderedStream> handoverOrderedStreams();
    List<SuspendedAssociation.UnorderedStream> handoverUnorderedStreams();
    void restoreFromState(SuspendedAssociation state);

}
