/*
 * Streams SDF documents into one JSON array on an output stream, encoded as UTF-8 and
 * pretty-printed. The constructor opens the array, each write appends one document and flushes,
 * and close ends the array. Close must therefore be the last call for the output to be a complete
 * array. Bytes are counted below the character encoder, so getSize reports the encoded bytes
 * written so far.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class SdfJsonDataWriter implements SdfDataWriter {
	/**
	 * Fixed at pretty printing, so the check in the constructor always applies the default pretty
	 * printer.
	 */
	private static final SdfConstants.PrettyPrintingLevel level = SdfConstants.PrettyPrintingLevel.printPretty;
	private JsonGenerator jsonGenerator;
	private CountingOutputStream countStream;
	private static final Logger log  = Logger
	.getLogger(SdfJsonDataWriter.class);
	public SdfJsonDataWriter (OutputStream stream) throws CSImportConnectionException{
		this.countStream = new CountingOutputStream(stream);
		Writer outWriter = new OutputStreamWriter(countStream, Charset.forName(
				"UTF-8").newEncoder());
		
		JsonFactory factory = new JsonFactory();
		
		try {
			jsonGenerator = factory.createJsonGenerator(outWriter);
			if (level == SdfConstants.PrettyPrintingLevel.printPretty) {
				jsonGenerator.useDefaultPrettyPrinter();
			}
			jsonGenerator.writeStartArray();
		} catch (IOException e) {
			log.error("Error creating json stream",e);
			throw new CSImportConnectionException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.common.SdfDataWriter#close()
	 */
	@Override
	public void close() throws CSImportConnectionException{
		try {
			jsonGenerator.writeEndArray();
			jsonGenerator.flush();
			jsonGenerator.close();
		} catch (Exception e) {
			log.error("Error closing json stream",e);
			throw new CSImportConnectionException(e);
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.common.SdfDataWriter#getSize()
	 */
	@Override
	public long getSize(){
		return countStream.getCount();
	}

	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.common.SdfDataWriter#write(com.a9.cloudsearch.sdf.SdfDocument)
	 */
	@Override
	public void write(SdfDocument doc) throws CSImportConnectionException{
		try {
			doc.toJsonGenerator(jsonGenerator);
			// Flushing after each document keeps the byte count current, which the sink reads to
			// decide when to start a new file.
			jsonGenerator.flush();
		} catch (IOException e) {
			log.error("Error writing to json stream",e);
			throw new CSImportConnectionException(e);
		} 
	}

}
