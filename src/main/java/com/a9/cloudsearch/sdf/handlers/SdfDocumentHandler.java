package com.a9.cloudsearch.sdf.handlers;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Receives each document of an SDF batch as soon as it is parsed.
 */
public interface SdfDocumentHandler {
    /**
     * Called once per document in input order, while parsing goes on.
     */
    void add(SdfDocument doc);
}
