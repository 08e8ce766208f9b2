package com.a9.cloudsearch.csimport;

/**
 * Writing to a sink failed.
 */
public class CSImportConnectionException extends Exception {

    /**
     * Keeps the sink's failure as the cause, so its message and trace are not lost.
     */
    public CSImportConnectionException(Throwable cause) {
        super(cause);
    }
}
