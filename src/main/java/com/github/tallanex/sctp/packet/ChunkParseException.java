package com.github.tallanex.sctp.packet;

/**
 * Signals that a chunk, parameter or error cause could not be parsed from its wire form.
 */
public final class ChunkParseException extends Exception {
    private final Kind kind;

    /**
     * The reason a TLV element failed to parse.
     */
    public enum Kind {
        /**
         * The type field does not match the type being parsed.
         */
        INVALID_TYPE,

        /**
         * The length field, or the length of the value, is not valid for the type.
         */
        INVALID_LENGTH,

        /**
         * A field holds a value that the type does not allow.
         */
        INVALID_VALUE
    }

    /**
     * Constructs an exception for the given failure kind.
     *
     * @param kind the reason the element failed to parse
     */
    public ChunkParseException(Kind kind) {
        super(kind.name());
        this.kind = kind;
    }

    /**
     * Returns the reason the element failed to parse.
     *
     * @return the reason the element failed to parse
     */
    public Kind kind() {
        return kind;
    }
}
