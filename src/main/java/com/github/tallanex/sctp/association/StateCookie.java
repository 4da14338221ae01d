package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SctpImplementation;
import com.github.tallanex.sctp.packet.Wire;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;

/**
 * Self-contained state of an unestablished association, serialized into a
 * state cookie so that it can be decoded back when the peer echoes it.
 *
 * <p>Layout (big-endian, {@value #COOKIE_SIZE} bytes total):</p>
 * <pre>
 *   0   8 byte  magic ({@link SctpImplementation#cookieSignature()})
 *   8   4 u32   peerTag
 *  12   4 u32   myTag
 *  16   4 u32   peerInitialTsn
 *  20   4 u32   myInitialTsn
 *  24   4 u32   aRwnd
 *  28   8 u64   tieTag
 *  36   1 u8    capabilities.partialReliability
 *  37   1 u8    capabilities.messageInterleaving
 *  38   1 u8    capabilities.reconfig
 *  39   1 u8    capabilities.zeroChecksum
 *  40   2 u16   capabilities.negotiatedMaximumIncomingStreams
 *  42   2 u16   capabilities.negotiatedMaximumOutgoingStreams
 *  44   total
 * </pre>
 *
 * @param peerTag                   the client's INIT tag
 * @param myTag                     this endpoint's verification tag
 * @param peerInitialTsn            the client's initial TSN
 * @param myInitialTsn              this endpoint's initial TSN
 * @param aRwnd                     the advertised receiver window
 * @param tieTag                    the tie tag
 * @param capabilities              the negotiated capabilities
 */
record StateCookie(int peerTag,
                   int myTag,
                   TransmissionSequenceNumber peerInitialTsn,
                   TransmissionSequenceNumber myInitialTsn,
                   int aRwnd,
                   long tieTag,
                   Capabilities capabilities) {
    /** {@value #COOKIE_SIZE} bytes of signature, tags, and capabilities. */
    static final int COOKIE_SIZE = 44;

    /**
     * Parses a state cookie previously produced by {@link #serialize(SctpImplementation)} for
     * the given implementation.
     *
     * @param data           the serialized cookie bytes
     * @param implementation the SCTP implementation this stack runs, which defines
     *                       the signature field value
     * @return the decoded state cookie
     * @throws ParseException if the data is not exactly {@value #COOKIE_SIZE} bytes or
     *                        does not start with the expected magic value
     */
    static StateCookie fromBytes(byte[] data, SctpImplementation implementation) throws ParseException {
        if (data.length != COOKIE_SIZE) {
            throw new ParseException("Invalid state cookie size");
        }
        if (Wire.readU64(data, 0) != implementation.cookieSignature()) {
            throw new ParseException("Invalid state cookie magic");
        }
        return new StateCookie(
                Wire.readU32(data, 8),
                Wire.readU32(data, 12),
                new TransmissionSequenceNumber(Wire.readU32(data, 16)),
                new TransmissionSequenceNumber(Wire.readU32(data, 20)),
                Wire.readU32(data, 24),
                Wire.readU64(data, 28),
                new Capabilities(
                        data[36] != 0,
                        data[37] != 0,
                        data[38] != 0,
                        data[39] != 0,
                        Wire.readU16(data, 40),
                        Wire.readU16(data, 42)));
    }

    /**
     * Serializes this state cookie for the given implementation into its
     * {@value #COOKIE_SIZE}-byte wire form.
     *
     * @param implementation the SCTP implementation, which defines the signature
     *                       field value
     * @return the cookie bytes
     */
    byte[] serialize(SctpImplementation implementation) {
        byte[] data = new byte[COOKIE_SIZE];
        Wire.writeU64(data, 0, implementation.cookieSignature());
        Wire.writeU32(data, 8, peerTag);
        Wire.writeU32(data, 12, myTag);
        Wire.writeU32(data, 16, peerInitialTsn.value());
        Wire.writeU32(data, 20, myInitialTsn.value());
        Wire.writeU32(data, 24, aRwnd);
        Wire.writeU64(data, 28, tieTag);
        data[36] = (byte) (capabilities.partialReliability() ? 1 : 0);
        data[37] = (byte) (capabilities.messageInterleaving() ? 1 : 0);
        data[38] = (byte) (capabilities.reconfig() ? 1 : 0);
        data[39] = (byte) (capabilities.zeroChecksum() ? 1 : 0);
        Wire.writeU16(data, 40, capabilities.negotiatedMaximumIncomingStreams());
        Wire.writeU16(data, 42, capabilities.negotiatedMaximumOutgoingStreams());
        return data;
    }

    /** A cookie could not be decoded: wrong size or an invalid signature magic. */
    static final class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }
}
