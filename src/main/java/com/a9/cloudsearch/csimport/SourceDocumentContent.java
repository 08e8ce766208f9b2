/*
 * Exposes a source document's bytes as an input stream; opening it may throw IOException.
 */
package com.a9.cloudsearch.csimport;

import java.io.IOException;
import java.io.InputStream;

public interface SourceDocumentContent {
   InputStream getContent() throws IOException;
}
