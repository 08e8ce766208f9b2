package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Generates SDF documents from a given indexable record.
 * 
 */
public interface SdfGenerator {

    /**
     * Called once per transformed record; the result is written directly to the sink.
     */
    SdfDocument generateSdf(IndexableRecord record);
}
