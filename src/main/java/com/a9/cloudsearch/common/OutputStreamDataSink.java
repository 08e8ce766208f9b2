package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Writes SDF documents into a series of output streams, starting a new one when the per-file
 * document count or size limit is reached.
 */
public class OutputStreamDataSink implements DataSink {
	long docCount = 0;
	/**
	 * Maximum number of documents per file.
	 */
	private long maxNumberOfDocs = 0;
	/**
	 * Maximum file size in megabytes, compared after whole-megabyte integer division.
	 */
	private long maxFileSize = 0;
	private SdfConstants.SdfFormat format;
	OutputStreamIterator streamIter;
	SdfDataWriter dataWriter;
	private static final Logger log = Logger.getLogger(OutputStreamDataSink.class);

	public OutputStreamDataSink(OutputStreamIterator iter,long numberOfDocs,long fileSize, SdfConstants.SdfFormat format) throws TransformerConfigurationException, SAXException{
		streamIter = iter;
		this.format = format;
		maxNumberOfDocs = numberOfDocs;
		maxFileSize = fileSize;
	}

	private SdfDataWriter createSDFWriter(OutputStream next) throws CSImportConnectionException {
		if (format.equals(SdfConstants.SdfFormat.XML_FORMAT)) {
			return new SdfXmlDataWriter(next);
		}else if (format.equals(SdfConstants.SdfFormat.JSON_FORMAT)){
			return new SdfJsonDataWriter(next);
		}
		return null;
	}

	@Override
	public void close()throws IOException {
		try {
			if(dataWriter!=null){
				// Only the current writer is still open; earlier ones were closed on rollover.
				dataWriter.close();
			}
		} catch (CSImportConnectionException e) {
			log.error("Error while closing stream",e);
			throw new IOException(e);
		}
	}

	@Override
	public void write(SdfDocument doc)throws IOException, CSImportConnectionException {
		if(maxNumberOfDocs==0||maxFileSize==0){
			// no size limits configured: nothing is written
			return;
		}
		// every time document size reached the max document limit or 
		// the file size reached max file limit creates a new file
		if(dataWriter==null){
			// The first stream is taken lazily, on the first document written.
			dataWriter = createSDFWriter(streamIter.next());
		}
		docCount++;
		// For example, with maxNumberOfDocs 100 the 101st document opens a new stream and counts as 1.
		// Size is checked before writing, so a file can end up past the limit by its last
		// document.
		if(docCount>maxNumberOfDocs||dataWriter.getSize()/(1024*1024)>=maxFileSize){
			// close the old one and reset the count
			dataWriter.close();
			// Each rollover takes another stream, so the iterator must supply one per file
			// produced.
			dataWriter = createSDFWriter(streamIter.next());
			docCount = 1;
		}

		dataWriter.write(doc);
	}

	@Override
	public void write(Iterator<SdfDocument> docs) throws IOException,
	CSImportConnectionException {
		while(docs.hasNext()){
			write(docs.next());
		}
	}
}
