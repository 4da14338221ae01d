/*
 * Defines the closed set of error causes (RFC 9260 section 3.3.10) carried by ABORT and ERROR
 * chunks. A cause has the same type-length-value layout as a parameter, so causes are split off
 * with RawParameter and written with Parameter.writeParameterHeader. parse picks the concrete
 * parser by cause code and keeps anything unrecognized as an UnknownErrorCause, so an ABORT or
 * ERROR from a peer always parses as long as its TLV layout holds.
 */
package com.github.tallanex.sctp.packet.cause;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.parameter.RawParameter;

import java.util.List;

public sealed interface ErrorCause extends Tlv
        permits MissingMandatoryParameterErrorCause, UnrecognizedChunkErrorCause,
                NoUserDataErrorCause, CookieReceivedWhileShuttingDownErrorCause,
                UserInitiatedAbortErrorCause, UnknownErrorCause {

    /**
     * Dispatches on the cause code. If a dedicated parser rejects the value, ChunkParseException
     * propagates instead of falling back to UnknownErrorCause.
     */
    static ErrorCause parse(RawParameter raw) throws ChunkParseException {
        return switch (raw.type()) {
            case MissingMandatoryParameterErrorCause.CODE -> MissingMandatoryParameterErrorCause.parse(raw);
            case UnrecognizedChunkErrorCause.CODE -> UnrecognizedChunkErrorCause.parse(raw);
            case NoUserDataErrorCause.CODE -> NoUserDataErrorCause.parse(raw);
            case CookieReceivedWhileShuttingDownErrorCause.CODE -> CookieReceivedWhileShuttingDownErrorCause.parse(raw);
            case UserInitiatedAbortErrorCause.CODE -> UserInitiatedAbortErrorCause.parse(raw);
            default -> UnknownErrorCause.parse(raw);
        };
    }

    /**
     * Hands the byte range and parse to Tlv.parseSequence, which produces the cause list.
     */
    static List<ErrorCause> causesFromBytes(byte[] data, int offset, int length) throws ChunkParseException {
        return Tlv.parseSequence(data, offset, length, ErrorCause::parse);
    }
}
