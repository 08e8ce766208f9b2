package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordGenerator;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.CSConfFile;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses a source document with Tika and yields either one record for the whole document or, for
 * CSV, one record per row.
 */
public class ContentTypeBasedRecordGenerator implements RecordGenerator {

	private AutoDetectParser parser;
	private ParseContext context;
	private PipelineConfig pipeConfig;
	private static Logger log = Logger
			.getLogger(ContentTypeBasedRecordGenerator.class);
	private static final String CONTENTTYPE_DELIMITERS = "[,;]+";
	
	private Map<String, String> unhandledExtensionsMap = new HashMap<String, String>();

	public ContentTypeBasedRecordGenerator() {

		populateUnhandledExtensionsMap();
	}

	/**
	 * The parser registers itself in the context so that parsers of embedded documents reuse it.
	 */
	public ContentTypeBasedRecordGenerator(PipelineConfig pipeConfig) {

		parser = new AutoDetectParser();
		context = new ParseContext();
		context.set(Parser.class, parser);
		this.pipeConfig = pipeConfig;
		
		populateUnhandledExtensionsMap();

	}
	
	/**
	 * No name ends in both extensions, so the order in which the map is scanned does not matter.
	 */
	private void populateUnhandledExtensionsMap() {
		
		unhandledExtensionsMap.put(".csv", "text/csv");
		unhandledExtensionsMap.put(".json", "application/json");
		
	}

	@Override
	public Iterator<IndexableRecord> generate(SourceDocument doc)
			throws CSImportParseException {
		Metadata metaData = new Metadata();
		SourceDocumentMetadata sourceMetadata = doc.getSourceMetadata();

		String docName = sourceMetadata.getName();

		// Must run before parsing: it sets the resource name Tika sees and returns the content
		// type to apply afterwards, or null.
		String contentTypeToBeSet = preprocessDoc(docName, metaData);

		List<IndexableRecord> records = new ArrayList<IndexableRecord>();
		// Every exception below, including the CSImportParseExceptions thrown here, is caught at
		// the end and wrapped once more with the source name.
		try {

			// Override Tika's default write limit with a 3 MB limit
			WriteOutContentHandler wHandler = new WriteOutContentHandler(
					3145728);
			BodyContentHandler handler = new BodyContentHandler(wHandler);

			InputStream content = doc.getSourceContent().getContent();
			try {
				parser.parse(content, handler, metaData, context);

			} catch (TikaException te) {
				String contentType = metaData.get(Metadata.CONTENT_TYPE);
				if (contentType != null) {
					String extractedContentType = parseContentType(contentType);
					if (!CSConfFile.getInstance().supportsType(
							extractedContentType)) {
						log.info("Ignoring resource " + docName
								+ " which has an unsupported "
								+ "content-type : " + extractedContentType);

						throw formThrowableDocParseException(docName,
								extractedContentType, te);

					}
				}
				log.info("Ignoring resource " + docName);
				throw formThrowableDocParseException(docName,
						null, te);
			} catch (SAXException e) {
				// Detect that the write limit was reached and keep the truncated content
				if (!wHandler.isWriteLimitReached(e))
					throw e;
				log.info("Content exceeds max limit, truncating to:3 MB");
			} finally {
				content.close();
			}
			// Must come before reading CONTENT_TYPE so that a type chosen from the extension
			// replaces whatever Tika detected.
			postprocessDoc(docName, metaData, contentTypeToBeSet);
			String detectedContentType = metaData.get(Metadata.CONTENT_TYPE);
			// Tika provides content-type with annotations for text documents.
			// Use the below utility function to filter out annotations.
			String extractedContentType = parseContentType(detectedContentType);
			if (!CSConfFile.getInstance().supportsType(extractedContentType)) {
				log.info("Ignoring resource " + docName
						+ " which has an unsupported" + " content-type : "
						+ extractedContentType);

				throw formThrowableDocParseException(docName,
						extractedContentType, null);
			}

			// Use a CSV record generator that uses one record for each csv row
			if (detectedContentType.equalsIgnoreCase("text/csv")
					&& !pipeConfig.getSourceConfig().getCSVTreatment()
							.equals(CSImportConstants.CSVTreatment.TEXT)) {
				return new CsvRecordGenerator(metaData).generate(doc);
			} else {
				// One-argument constructor: document id from source metadata, language "en",
				// version 1.
				DefaultIndexRecord record = new DefaultIndexRecord(
						sourceMetadata);
				if (pipeConfig.getSourceConfig().isMetadataEnabled()) {
					// Every Tika metadata name becomes a field; a later add with the same key
					// overwrites the earlier value.
					for (String key : metaData.names()) {
						record.add(key, metaData.get(key));
					}
				}
				if (pipeConfig.getSourceConfig().isContentEnabled()) {
					// Added after the metadata, so the body text wins over any metadata entry
					// named "content".
					record.add(CSImportConstants.RECORD_CONTENT, handler.toString());
				}
				records.add(record);
			}
		} catch (Exception e) {
			CSImportParseException throwMe = new CSImportParseException(e);
			if (sourceMetadata != null)
				throwMe.setSourceName(sourceMetadata.getName());
			throw throwMe;
		}
		return records.iterator();
	}

	private String preprocessDoc(String docName, Metadata metaData) {
		// For the extensions in the map the extension is stripped from the resource
		// name handed to Tika, and the mapped content type is returned so it can be
		// set after parsing.

		Iterator<Map.Entry<String, String>> iter = unhandledExtensionsMap.entrySet().iterator();

		while(iter.hasNext()) {

			Map.Entry<String, String> pairs = iter.next();

			String extension = pairs.getKey();
			// For example "data.csv" is handed to Tika as "data" and "text/csv" is returned.
			if(docName.endsWith(extension)) { 
				metaData.set(Metadata.RESOURCE_NAME_KEY,
						docName.substring(0, docName.lastIndexOf(extension)));
				return  pairs.getValue();
			}
		}
		// no mapped extension: use the name as is
		metaData.set(Metadata.RESOURCE_NAME_KEY, docName);
		return null;
	}

	private void postprocessDoc(String docName, Metadata metaData, String contentType) {
		// Apply the content type chosen from the extension map and restore the full name

		if(contentType != null) {
			metaData.set(Metadata.CONTENT_TYPE,contentType);
			metaData.set(Metadata.RESOURCE_NAME_KEY, docName);
		}
	}

	/**
	 * Content-Type metadata is of form "text/html; charset=utf-8".
	 * We only need the media type "text/html" from the above content type.
	 * The below utility fetches only the media type by filtering out other characters.
	 * Assumes content type will at least have 1 character before filtering
	 * 
	 * @param detectedContentType the detected content type
	 * @return the media type part
	 */
	private String parseContentType(String detectedContentType) {

		String[] str = detectedContentType.split(CONTENTTYPE_DELIMITERS);
		return str[0].trim();
	}


	/**
	 * With neither a content type nor a cause, the message is the empty string; the source name is
	 * set only when docName is not null.
	 */
	private CSImportParseException formThrowableDocParseException(
			String docName, String contentType, Exception e) {
		CSImportParseException throwMe;
		if(e!=null){
			throwMe = contentType != null ? 
					new CSImportParseException("Source has an unsupported content-type : "
							+ contentType + " " + e.getMessage())
							: new CSImportParseException(e.getMessage());
		}else {
			throwMe = contentType != null ? new CSImportParseException(
					"Source has an unsupported content-type : " + contentType)
					: new CSImportParseException("");
		}
		if (docName != null)
			throwMe.setSourceName(docName);
		return throwMe;
	}


}
