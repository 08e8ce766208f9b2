package com.a9.cloudsearch.csimport;

/**
 * Thrown after an import in which some sources failed; the message lists one failure a line.
 */
public class CSProcessSourceException extends Exception {
    /**
     * Both counts are 0 until set; ImportExample prints them next to the message.
     */
    private int sourceFilesCount;
    private int processFileFailuresCount;

    public CSProcessSourceException(String message) {
        super(message);
    }

    public int getSourceFilesCount() {
        return sourceFilesCount;
    }

    public void setSourceFilesCount(int sourceFilesCount) {
        this.sourceFilesCount = sourceFilesCount;
    }

    public int getProcessFileFailuresCount() {
        return processFileFailuresCount;
    }

    public void setProcessFileFailuresCount(int processFileFailuresCount) {
        this.processFileFailuresCount = processFileFailuresCount;
    }
}
