package com.a9.cloudsearch.csimport;

/**
 * A source that could not be turned into SDF documents; the message names the source once it is
 * known.
 */
public class CSImportParseException extends Exception {
    /**
     * Null until known; getMessage then adds it as a prefix.
     */
    private String sourceName;

    public CSImportParseException(String message) {
        super(message);
    }

    public CSImportParseException(Throwable cause) {
        // Takes the cause's message as its own, so a wrapped parse error reads the same.
        super(cause.getMessage(), cause);
    }

    public CSImportParseException(String message, String sourceName) {
        super(message);
        this.sourceName = sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * A wrapped CSImportParseException already names the source, so it is not named twice.
     */
    @Override
    public String getMessage() {
        if (sourceName == null || getCause() instanceof CSImportParseException) {
            return super.getMessage();
        }
        return sourceName + ": " + super.getMessage();
    }
}
