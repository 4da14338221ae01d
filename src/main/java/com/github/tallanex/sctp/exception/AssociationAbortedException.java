/*
 * A checked exception carrying an ErrorKind alongside the reason text; a null kind is rejected at
 * construction.
 */
package com.github.tallanex.sctp.exception;

import com.github.tallanex.sctp.ErrorKind;

import java.util.Objects;

public final class AssociationAbortedException extends SctpException {
    private final ErrorKind kind;

    public AssociationAbortedException(ErrorKind kind, String reason) {
        super(reason);
        this.kind = Objects.requireNonNull(kind, "kind");
    }

    public ErrorKind kind() {
        return kind;
    }

}
