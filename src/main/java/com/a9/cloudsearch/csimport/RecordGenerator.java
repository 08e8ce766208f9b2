package com.a9.cloudsearch.csimport;

import java.util.Iterator;

/**
 * A record generator generates a set of records that can be indexed 
 * from a source
 * 
 */
public interface RecordGenerator {
	/**
	 * This generator takes in a source and generates a set of index-able items identified 
	 * by their and the source document metadata.
	 * 
	 * @param source
	 * @return List of index-able records
	 * @throws CSImportParseException 
	 */
	Iterator<IndexableRecord> generate(SourceDocument source) throws CSImportParseException;
}
