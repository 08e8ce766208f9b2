/*
 * Takes one source document and returns a processed document in its place.
 */
package com.a9.cloudsearch.csimport;

public interface SourcePreprocessor {
    public SourceDocument process(SourceDocument document);
}
