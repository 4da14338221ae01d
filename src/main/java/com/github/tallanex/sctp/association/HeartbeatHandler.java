/*
 * Answers a peer's HEARTBEAT by echoing its parameters in a HEARTBEAT-ACK, and runs the
 * association's heartbeat interval and timeout timers to probe the peer. State lives in the
 * association: each outgoing request writes a fresh heartbeat.counter and sentTime, and the
 * matching ack reads them back to feed the RTO estimate. Outgoing packets are queued as SendPacket
 * events and counted as sent.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.ErrorKind;
import com.github.tallanex.sctp.SocketEvent;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.packet.chunk.HeartbeatAckChunk;
import com.github.tallanex.sctp.packet.chunk.HeartbeatRequestChunk;
import com.github.tallanex.sctp.packet.parameter.HeartbeatInfoParameter;
import com.github.tallanex.sctp.timer.SocketTime;

import java.util.List;

/**
 * Handles inbound HEARTBEAT and HEARTBEAT-ACK chunks and drives the heartbeat interval and
 * timeout timers. It holds no state of its own and works on the association's state on
 * every call.
 */
final class HeartbeatHandler {
    private final Association association;
    
    HeartbeatHandler(Association association) {
        this.association = association;
    }
    
    void handleHeartbeatReq(HeartbeatRequestChunk req) {
        var tcb = association.tcb();
        // Without a TCB no packet can be built, so the request is dropped.
        if (tcb == null) {
            return;
        }

        var ack = new HeartbeatAckChunk(req.parameters());
        association.events.add(new SocketEvent.SendPacket(tcb.newPacket()
                .add(ack)
                .build()));
        association.counters.packetSent();
    }
    
    void handleHeartbeatAck(SocketTime now, HeartbeatAckChunk ack) {
        // The timeout is stopped before the ack is checked, so even a malformed ack ends the wait.
        association.heartbeat.timeout.stop();
        HeartbeatInfoParameter info = null;
        for (var p : ack.parameters()) {
            if (p instanceof HeartbeatInfoParameter i) { info = i; break; }
        }
        // The info must be exactly the 4-byte counter written when the request was sent.
        if (info == null || info.info().length != 4) {
            association.events.add(new SocketEvent.Error(
                    ErrorKind.PARSE_FAILED,
                    "Failed to parse HEARTBEAT-ACK; Invalid info parameter"
            ));
            return;
        }
        var counter = Wire.readU32(info.info(), 0);
        var tcb = association.tcb();
        // Only an ack echoing the latest counter is measured; with counter 5, an ack carrying 4
        // leaves the RTO and error counter untouched.
        if (counter == association.heartbeat.counter && tcb != null) {
            tcb.rto().observeRto(now.since(association.heartbeat.sentTime));
            tcb.retransmissionQueue().updateRto(tcb.rto().rto());
            tcb.dataTracker().updateRto(tcb.rto().rto());
            association.transmissionErrorCounter.reset();
        }
    }
    
    boolean handleHeartbeatTimeouts(SocketTime now) {
        var heartbeat = association.heartbeat;
        var intervalExpired = heartbeat.interval.expire(now);
        if (intervalExpired) {
            var tcb = association.tcb();
            // While a HEARTBEAT is unanswered its timeout keeps running; a new one is not sent.
            if (tcb != null && !heartbeat.timeout.isRunning()) {
                // When enabled, the next interval adds the current RTO, e.g. 30 s plus a 1 s RTO
                // restarts the interval at 31 s.
                if (association.options.heartbeatIntervalIncludeRtt()) {
                    heartbeat.interval.setDuration(association.options.heartbeatInterval().plus(tcb.rto().rto()));
                    heartbeat.interval.start(now);
                }
                heartbeat.timeout.setDuration(association.options.rtoInitial());
                heartbeat.timeout.start(now);
                // Incremented before writing, so the request carries the value the ack must match.
                heartbeat.counter++;
                heartbeat.sentTime = now;

                var data = new byte[4];
                Wire.writeU32(data, 0, heartbeat.counter);
                association.events.add(new SocketEvent.SendPacket(tcb.newPacket()
                        .add(new HeartbeatRequestChunk(List.of(new HeartbeatInfoParameter(data))))
                        .build()));
                association.counters.packetSent();
            }
        }
        var timeoutExpired = heartbeat.timeout.expire(now);
        if (timeoutExpired) {
            assert !heartbeat.timeout.isRunning();
            // An unanswered HEARTBEAT counts as one transmission error.
            association.transmissionErrorCounter.increment();
        }
        return intervalExpired || timeoutExpired;
    }
}
