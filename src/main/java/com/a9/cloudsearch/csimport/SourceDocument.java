/*
 * Pairs a document's metadata with a handle for reading its content.
 */
package com.a9.cloudsearch.csimport;

public interface SourceDocument {
   SourceDocumentMetadata getSourceMetadata();
   SourceDocumentContent getSourceContent();
}
