package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.util.Iterator;

/**
 * DataSink interface, which exposes write methods taking SdfDocument input. 
 * (SdfDocument should have a valid atleast one field name-value pair).  
 * 
 */
public interface DataSink {
	/**
	 * @param sdfDocument
	 * @throws IOException when data cannot be written to the sink
	 * @throws CSImportConnectionException when sink connection error occures 
	 */
	void write(SdfDocument sdfDocument) throws IOException, CSImportConnectionException;
	/**
	 * Writes each document from the iterator in turn, with the same errors as the single-document
	 * write.
	 */
	void write(Iterator<SdfDocument> sdfDocument) throws IOException, CSImportConnectionException;
    /**
     * Must be called after the last write so buffered output is finished and released.
     */
    void close() throws IOException;
}
