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
        association.heartbeat.timeout.stop();
        HeartbeatInfoParameter info = null;
        for (var p : ack.parameters()) {
            if (p instanceof HeartbeatInfoParameter i) { info = i; break; }
        }
        if (info == null || info.info().length != 4) {
            association.events.add(new SocketEvent.Error(
                    ErrorKind.PARSE_FAILED,
                    "Failed to parse HEARTBEAT-ACK; Invalid info parameter"
            ));
            return;
        }
        var counter = Wire.readU32(info.info(), 0);
        var tcb = association.tcb();
        if (counter == association.heartbeat.counter && tcb != null) {
            tcb.rto().observeRto(now.since(association.heartbeat.sentTime));
            tcb.retransmissionQueue().updateRto(tcb.rto().rto());
            tcb.dataTracker().updateRto(tcb.rto().rto());
            association.transmissionErrorCounter.reset();
        }
    }
    
    boolean handleHeartbeatTimeouts(SocketTime now) {
        var h = association.heartbeat;
        var exp1 = h.interval.expire(now);
        if (exp1) {
            var tcb = association.tcb();
            // While a HEARTBEAT is unanswered its timeout keeps running; a new one is not sent.
            if (tcb != null && !h.timeout.isRunning()) {
                if (association.options.heartbeatIntervalIncludeRtt()) {
                    h.interval.setDuration(association.options.heartbeatInterval().plus(tcb.rto().rto()));
                    h.interval.start(now);
                }
                h.timeout.setDuration(association.options.rtoInitial());
                h.timeout.start(now);
                h.counter++;
                h.sentTime = now;

                var data = new byte[4];
                Wire.writeU32(data, 0, h.counter);
                association.events.add(new SocketEvent.SendPacket(tcb.newPacket()
                        .add(new HeartbeatRequestChunk(List.of(new HeartbeatInfoParameter(data))))
                        .build()));
                association.counters.packetSent();
            }
        }
        var exp2 = h.timeout.expire(now);
        if (exp2) {
            assert !h.timeout.isRunning();
            association.transmissionErrorCounter.increment();
        }
        return exp1 || exp2;
    }
}
