/*
 * Two zero-checksum method choices: NONE or LOWER_LAYER_DTLS.
 */
package com.github.tallanex.sctp;

public enum ZeroChecksumMethod {
    NONE,
    LOWER_LAYER_DTLS
}
