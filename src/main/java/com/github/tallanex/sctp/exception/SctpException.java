/*
 * Sealed checked base for the library's errors; only the five listed exception families may extend
 * it.
 */
package com.github.tallanex.sctp.exception;

public abstract sealed class SctpException extends Exception
        permits SendException, BatchSendException, ResetStreamsException, SuspendException, AssociationAbortedException {

    SctpException(String message) {
        super(message);
    }

}
