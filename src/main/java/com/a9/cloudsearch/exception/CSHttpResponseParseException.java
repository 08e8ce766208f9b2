package com.a9.cloudsearch.exception;

/**
 * An answer of the document endpoint that could not be read.
 */
public class CSHttpResponseParseException extends Exception {

    public CSHttpResponseParseException(String message) {
        super(message);
    }

    /**
     * Keeps the JSON parser's error as the cause when the answer was malformed.
     */
    public CSHttpResponseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
