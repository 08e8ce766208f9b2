package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Writes SDF to an outputstream.
 *
 */
public interface SdfDataWriter {

	/**
	 * writes a single sdf document
	 * @param doc the document to write
	 * @throws CSImportConnectionException if writing fails
	 */
	void write(SdfDocument doc)throws CSImportConnectionException ;

	/**
	 * Size of output written so far; OutputStreamDataSink reads it as bytes and compares it in
	 * megabytes.
	 */
	long getSize();

	void close() throws CSImportConnectionException;

}
