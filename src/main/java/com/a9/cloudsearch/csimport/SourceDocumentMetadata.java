/*
 * Describes a source document by id, name, location, content type, modified time and size; finding
 * the content type may need I/O.
 */
package com.a9.cloudsearch.csimport;

import java.io.IOException;

public interface SourceDocumentMetadata {
   String getId();
   String getName();
   String getContentType() throws IOException;
   String getLocation();
   long getModifiedTime();
   long size();
}
