/*
 * Names a peer implementation with a 64-bit cookie signature, which the string factory builds by
 * packing eight ASCII characters big-endian, first character in the highest byte. The constants
 * are built during class initialization, so a malformed signature there would make that
 * initialization fail.
 */
package com.github.tallanex.sctp;

import java.util.Objects;

public record SctpImplementation(String name, long cookieSignature) {
    public static final SctpImplementation UNKNOWN = new SctpImplementation("unknown", 0L);

    public static final SctpImplementation DCSCTP_JAVA = of("dcsctp-java", "jvSCTP10");

    public static final SctpImplementation DCSCTP_RUST = of("dcsctp-rust", "dcSCTPr0");

    public static final SctpImplementation DCSCTP_CPP = of("dcsctp-cpp", "dcSCTP00");

    public static final SctpImplementation USRSCTP = of("usrsctp", "KAME-BSD");

    public SctpImplementation {
        Objects.requireNonNull(name, "name");
        // isBlank also rejects names made only of whitespace, such as "  ".
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
    }

    public static SctpImplementation of(String name, long cookieSignature) {
        return new SctpImplementation(name, cookieSignature);
    }

    public static SctpImplementation of(String name, String asciiSignature) {
        Objects.requireNonNull(asciiSignature, "asciiSignature");
        // Eight characters of at most 0x7F each fill exactly the 64 bits of the long.
        if (asciiSignature.length() != 8) {
            throw new IllegalArgumentException("asciiSignature must be exactly 8 characters long: " + asciiSignature);
        }

        long cookieSignature = 0L;
        for (var i = 0; i < asciiSignature.length(); i++) {
            var character = asciiSignature.charAt(i);
            if (character > 0x7f) {
                throw new IllegalArgumentException("asciiSignature must contain only ASCII characters: " + asciiSignature);
            }
            // Each step shifts the earlier bytes up eight bits; "AAAAAAAA" gives
            // 0x4141414141414141, and since no character exceeds 0x7F the result is never
            // negative.
            cookieSignature = (cookieSignature << 8) | character;
        }

        return new SctpImplementation(name, cookieSignature);
    }
}
