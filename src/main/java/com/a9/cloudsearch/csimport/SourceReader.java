/*
 * Iterates over source documents and reports an identifier for the source.
 */
package com.a9.cloudsearch.csimport;

import java.util.Iterator;

public interface SourceReader extends Iterator<SourceDocument> {
    public String getId();
}
