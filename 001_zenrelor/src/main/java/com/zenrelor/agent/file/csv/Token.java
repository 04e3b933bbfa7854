package com.zenrelor.agent.file.csv;

/**
 * Token object that serves as a container for the parser.
 */
final class Token {

    /**
     * Starting capacity only; the builder grows as needed.
     */
    private static final int INITIAL_TOKEN_LENGTH = 50;

    /**
     * Token types
     */
    enum Type {
        // token has invalid content
        INVALID,
        // token with content is available
        TOKEN,
        // token (an empty token) signaling EOF
        EOF,
        // token (an empty token) signaling end of record
        EORECORD,
        // a comment line was parsed
        COMMENT
    }

    /**
     * the type of the token
     */
    Type type = Type.INVALID;

    /**
     * memory for token characters
     */
    final StringBuilder content = new StringBuilder(INITIAL_TOKEN_LENGTH);

    /**
     * indicates whether the token is ready to be returned to the caller
     */
    boolean isReady;

    /**
     * A token is reused between reads. This clears the content, sets type back to INVALID and
     * isReady to false, so nothing from the previous field carries over.
     */
    void reset() {
        content.setLength(0);
        type = Type.INVALID;
        isReady = false;
    }

    @Override
    public String toString() {
        // e.g. "TOKEN [abc]" or "EOF []".
        return type.name() + " [" + content.toString() + "]";
    }
}
