/*
 * Turns the rows of a parsed CSV file into indexable records one at a time, pairing each value
 * with the header at the same position. The constructor reads one row ahead. Each next() returns
 * the buffered row and then reads the following one, so hasNext() only checks whether that buffer
 * is filled. A trailing blank cell is dropped from the header and from each row before pairing.
 * Each record gets its own doc id, built from the source id and a running row counter.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.csv.CSVParser;
import org.apache.log4j.Logger;
import org.apache.tika.metadata.Metadata;

public class CsvRecordIterator implements Iterator<IndexableRecord> {

	private static final Logger log = Logger
			.getLogger(CsvRecordIterator.class);

	public static final String CSV_DOCID_DELIMITER = "_";
	/**
	 * Number given to the next returned row, starting at 1; the header line is not counted.
	 */
	private long lineNumber;
	private String[] fields;

	private SourceDocument doc;
	private CSVParser parser;

	// language etc
	private Metadata metaData;

	private String[] headers;

	public CsvRecordIterator(SourceDocument doc, Metadata meta,
			CSVParser parser, String[] headers) throws IOException, CSImportParseException {

		this.doc = doc;
		lineNumber = 1;
		this.parser = parser;
		this.metaData = meta;
		this.headers = trimFields(headers);
		String sourceName = null;
		if(doc!=null&&doc.getSourceMetadata()!=null){
			sourceName = doc.getSourceMetadata().getName();
		}		
		if(this.headers!=null){
			for(String field:this.headers){
				if(field.trim().equals("")){
					throw new CSImportParseException("Empty field name in the header is not allowed.",sourceName);
				}
			}
		}
		// With no header line, fields stays null, so the check below rejects an empty file as
		// well.
		if(this.headers!=null){
			this.fields = trimFields(parser.getLine());
		}
		if(!hasNext()){
			throw new CSImportParseException("Detected a CSV file with only column header", sourceName);
		}
	}

	@Override
	public boolean hasNext() {
		return fields != null;
	}

	@Override
	public IndexableRecord next() {
		if (fields == null) {
			return null;
		}
		if (fields.length < headers.length) {
			log.warn("Missing values! Line " + this.lineNumber + " has "
					+ fields.length + " fields. Expected " + headers.length
					+ " filling with empty values.");
		}
		if (fields.length > headers.length) {
			log.warn("Extra values! Line " + this.lineNumber + " has "
					+ fields.length + " fields. Expected " + headers.length
					+ " ignoring extra values.");
		}
		// Form the document id:
		// original source document id followed by line number
		SdfHeader sdfHeader = new SdfHeader(doc.getSourceMetadata().getId()
				+ CSV_DOCID_DELIMITER + (this.lineNumber++), metaData
				.get(Metadata.CONTENT_LANGUAGE), CSImportConstants.DEFAULT_SDF_VERSION);
		DefaultIndexRecord record = new DefaultIndexRecord(doc
				.getSourceMetadata(), sdfHeader);
		// Example: with headers a,b,c and row x,y, the first loop adds a=x and b=y and the second
		// adds c as an empty string; values past the last header are never added.
		int i = 0;
		for (i = 0; i < fields.length && i < headers.length; i++) {
			record.add(headers[i], fields[i]);
		} // add rest of the headers as empty strings
		for (int j = i; j < headers.length; j++) {
			record.add(headers[j], "");
		}
		try {
			this.fields = trimFields(parser.getLine());
			return record;
		} catch (IOException e) {
			CSImportParseException throwMe = new CSImportParseException(e);
			if (doc != null && doc.getSourceMetadata() != null) {
				throwMe.setSourceName(doc.getSourceMetadata().getName());
			}
			// Iterator.next cannot throw checked exceptions, so the parse error travels wrapped in
			// a RuntimeException.
			throw new RuntimeException(throwMe);
		}

	}

	private String[] trimFields(String[] strings) throws IOException {
		if (strings != null
				&& strings[strings.length - 1].trim().equals("")) {
			return Arrays.copyOf(strings, strings.length - 1);
		}

		return strings;
	}

	@Override
	public void remove() {
		// not supported
	}

}
