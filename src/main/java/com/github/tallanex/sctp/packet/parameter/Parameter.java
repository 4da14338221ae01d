/*
 * Defines the closed set of parameter kinds and the shared TLV helpers they use. On input, a
 * RawParameter goes through parse, which picks the concrete parser by type and keeps anything
 * unrecognized as an UnknownParameter. parametersFromBytes applies parse across a byte range via
 * Tlv.parseSequence. On output, each concrete type calls writeParameterHeader and writes its value
 * at the offset that call returns.
 */
package com.github.tallanex.sctp.packet.parameter;

import com.github.tallanex.sctp.packet.ChunkParseException;
import com.github.tallanex.sctp.packet.Tlv;
import com.github.tallanex.sctp.packet.Wire;

import java.util.List;

public sealed interface Parameter extends Tlv
        permits HeartbeatInfoParameter, StateCookieParameter,
                OutgoingSsnResetRequestParameter, IncomingSsnResetRequestParameter,
                SsnTsnResetRequestParameter, ReconfigurationResponseParameter,
                AddOutgoingStreamsRequestParameter, AddIncomingStreamsRequestParameter,
                SupportedExtensionsParameter, ForwardTsnSupportedParameter,
                ZeroChecksumAcceptableParameter, UnknownParameter {

    /**
     * Every value is preceded by two bytes of type and two bytes of length.
     */
    int PARAMETER_HEADER_SIZE = 4;

    /**
     * Writes the 4-byte parameter TLV header (type, length) and returns the offset
     * where the value should be written.
     */
    static int writeParameterHeader(int type, int valueLength, byte[] output, int offset) {
        // The length field counts the header as well as the value, so a 4-byte value is written
        // with length 8.
        int totalLength = PARAMETER_HEADER_SIZE + valueLength;
        // The caller must provide room for the whole TLV, and this check runs only when assertions
        // are enabled.
        assert output.length - offset >= totalLength;
        Wire.writeU16(output, offset, type);
        Wire.writeU16(output, offset + 2, totalLength);
        return offset + PARAMETER_HEADER_SIZE;
    }

    /**
     * Dispatches on the type field. If a dedicated parser rejects the value, ChunkParseException
     * propagates instead of falling back to UnknownParameter.
     */
    static Parameter parse(RawParameter raw) throws ChunkParseException {
        return switch (raw.type()) {
            case HeartbeatInfoParameter.TYPE -> HeartbeatInfoParameter.parse(raw);
            case StateCookieParameter.TYPE -> StateCookieParameter.parse(raw);
            case OutgoingSsnResetRequestParameter.TYPE -> OutgoingSsnResetRequestParameter.parse(raw);
            case IncomingSsnResetRequestParameter.TYPE -> IncomingSsnResetRequestParameter.parse(raw);
            case SsnTsnResetRequestParameter.TYPE -> SsnTsnResetRequestParameter.parse(raw);
            case ReconfigurationResponseParameter.TYPE -> ReconfigurationResponseParameter.parse(raw);
            case AddOutgoingStreamsRequestParameter.TYPE -> AddOutgoingStreamsRequestParameter.parse(raw);
            case AddIncomingStreamsRequestParameter.TYPE -> AddIncomingStreamsRequestParameter.parse(raw);
            case SupportedExtensionsParameter.TYPE -> SupportedExtensionsParameter.parse(raw);
            case ForwardTsnSupportedParameter.TYPE -> ForwardTsnSupportedParameter.parse(raw);
            case ZeroChecksumAcceptableParameter.TYPE -> ZeroChecksumAcceptableParameter.parse(raw);
            default -> UnknownParameter.parse(raw);
        };
    }

    /**
     * Hands the byte range and parse to Tlv.parseSequence, which produces the parameter list.
     */
    static List<Parameter> parametersFromBytes(byte[] data, int offset, int length) throws ChunkParseException {
        return Tlv.parseSequence(data, offset, length, Parameter::parse);
    }
}
