/*
 * Serializes state cookies and parses them back with the same SctpImplementation. It then checks
 * that parsing rejects a cookie made by a different implementation and copies of the wrong length.
 * The two cookies put extreme values in their fields, such as all bits set, only the top bit or
 * only the low bit. A field written at the wrong width or sign would therefore not survive the
 * round trip.
 */
package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.SctpImplementation;
import com.github.tallanex.sctp.sequence.TransmissionSequenceNumber;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/// The state cookie minted into INIT-ACK and decoded from COOKIE-ECHO.
class StateCookieTest {
    /**
     * The implementation the cookies are minted and read with; a different one must not accept
     * them.
     */
    private static final SctpImplementation OURS = SctpImplementation.of("ours", "TeStCoOk");

    @Test
    void cookieRoundTripsAndRejectsForeignOrMisSizedBytes() throws Exception {
        // The two capability patterns tell every pair of flag positions apart
        var cookies = List.of(
                new StateCookie(0x80000001, 0xFFFFFFFE, new TransmissionSequenceNumber(0x80000002),
                        new TransmissionSequenceNumber(7), 0xFFFF0000, 0x8000000000000001L,
                        new Capabilities(true, false, true, false, 0xFFFF, 0x8000)),
                new StateCookie(1, 2, new TransmissionSequenceNumber(3), new TransmissionSequenceNumber(0xFFFFFFFF),
                        0x7FFFFFFF, -2L, new Capabilities(true, true, false, false, 1, 0xFFFE)));
        for (var cookie : cookies) {
            var bytes = cookie.serialize(OURS);
            // Every cookie has the same fixed size, whatever its field values.
            assertEquals(StateCookie.COOKIE_SIZE, bytes.length);
            assertEquals(cookie, StateCookie.fromBytes(bytes, OURS));
        }

        var bytes = cookies.getFirst().serialize(OURS);
        var other = SctpImplementation.of("other", "OtHeRcOk");
        assertThrows(StateCookie.ParseException.class, () -> StateCookie.fromBytes(bytes, other));
        // Arrays.copyOf truncates to 43 bytes or zero-pads to 45 bytes, and both lengths are
        // refused.
        assertThrows(StateCookie.ParseException.class, () -> StateCookie.fromBytes(Arrays.copyOf(bytes, 43), OURS));
        assertThrows(StateCookie.ParseException.class, () -> StateCookie.fromBytes(Arrays.copyOf(bytes, 45), OURS));
    }
}
