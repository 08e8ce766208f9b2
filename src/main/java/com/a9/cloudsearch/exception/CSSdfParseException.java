package com.a9.cloudsearch.exception;

/**
 * An input that is not a valid SDF batch.
 */
public class CSSdfParseException extends Exception {

    public CSSdfParseException(String message) {
        super(message);
    }

    /**
     * Wraps XML or JSON library errors so callers catch a single type.
     */
    public CSSdfParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
