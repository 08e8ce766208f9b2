package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourcePreprocessor;

import org.apache.log4j.Logger;

/**
 * A filter that skips files if the modified time of the file is less than the
 * configured time it skips the file otherwise passes the document to the next
 * processor.
 * 
 */
public class TimeFilteringPreprocessor implements SourcePreprocessor {

    private CSImportDataSourceConfig sourceConfig;
    private static final Logger log = Logger.getLogger(TimeFilteringPreprocessor.class);

    public TimeFilteringPreprocessor(CSImportDataSourceConfig sourceConfig) {
        super();
        this.sourceConfig = sourceConfig;
    }

    public SourceDocument process(SourceDocument doc) {
        // With filtering off every document passes unchanged.
        if (!sourceConfig.isFilteringNeeded()) {
            return doc;
        }

        // Documents modified strictly before the timestamp are dropped; equal timestamps pass.
        // Returning null tells the caller to skip the document.
        if (sourceConfig.getFilterTimestamp() > doc.getSourceMetadata().getModifiedTime()) {
            log.debug("Skipping older document:" + doc.getSourceMetadata().getLocation());
            return null;
        }

        return doc;
    }

}
