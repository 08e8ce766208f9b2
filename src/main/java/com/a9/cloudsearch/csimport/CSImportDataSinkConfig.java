/*
 * Read-only sink settings: batch limits by size and document count, plus the output format.
 */
package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfConstants;

public interface CSImportDataSinkConfig {
    long getMaxBatchSizeInMB();
    
    long getMaxNumberOfDocs();

    SdfConstants.SdfFormat getOutputFormat();
}
