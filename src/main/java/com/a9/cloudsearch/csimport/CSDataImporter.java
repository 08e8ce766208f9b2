/*
 * Drives one import run. It builds the sink, reader, preprocessors, record generator, transformers
 * and SDF generator from the pipeline config, then processes each source in turn and writes
 * results to the sink. For each source, the first generated record decides the path: either the
 * whole source is parsed as SDF and written directly, or each record goes through the transformer
 * chain and the SDF generator. Per-source parse and runtime failures are collected instead of
 * stopping the run; after the sink is closed, they are combined into one CSProcessSourceException
 * that carries the source and failure counts.
 */
package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.factory.DataSinkFactory;
import com.a9.cloudsearch.factory.RecordGeneratorFactory;
import com.a9.cloudsearch.factory.RecordTransformerFactory;
import com.a9.cloudsearch.factory.SdfGeneratorFactory;
import com.a9.cloudsearch.factory.SourcePreprocessorFactory;
import com.a9.cloudsearch.factory.SourceReaderFactory;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.parsers.SdfParser;
import com.a9.cloudsearch.sdf.parsers.SdfParserFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates SDF documents by
 * reading the sources through SourceReader and feeds it to transformer chain 
 * and writes to a sink.
 * On parse exceptions, corresponding failure messages are recorded
 * and they continue with the next document. Throws a CSProcessSourceException 
 * containing error messages and statistics in such cases.
 * 
 *
 */
public class CSDataImporter {
    private static Logger log = Logger.getLogger(CSDataImporter.class);
    /**
     * Set on each importData call and shared with SdfWriteHandler, which writes to it from inside
     * the SDF parser.
     */
    private DataSink dataSink = null;
    private int sourceFilesCount = 0;
            
    public void importData(PipelineConfig pipeConfig) 
            throws CSImportConnectionException, IOException, BadSDFFieldException, CSProcessSourceException {

        dataSink = DataSinkFactory.getDataSink(pipeConfig.getSinkConfig());
        SourceReader sourceReader = SourceReaderFactory.getSourceReader(pipeConfig.getSourceConfig());
        List<SourcePreprocessor> preProcessors = SourcePreprocessorFactory.getPreprocessors(
                pipeConfig);
        RecordGenerator generator = RecordGeneratorFactory.getRecordGenerator(pipeConfig);
        SdfGenerator sdfGen = SdfGeneratorFactory.getSdfGenerator(pipeConfig);
        List<RecordTransformer> transformers = RecordTransformerFactory.getTransformers(pipeConfig);

        List<CSImportParseException> parseExceptions = new ArrayList<CSImportParseException>();

        // Counts every source taken from the reader, including sources a preprocessor drops and
        // sources that fail.
        int numberOfSources = 0; //number of files read from the source location
        while (sourceReader.hasNext()) {
        	numberOfSources++;
            boolean isProbableSDF = false;
            boolean isFirstRecord = true;
            
			try {
				SourceDocument doc = sourceReader.next();
				log.info("Processing " + doc.getSourceMetadata().getLocation());
				// A preprocessor that returns null drops the source; the remaining preprocessors
				// are skipped and the loop moves to the next source.
				for (SourcePreprocessor preProcessor : preProcessors) {
					if (doc != null) {
						doc = preProcessor.process(doc);
					}
				}
				if (doc == null) {
					continue;
				}
				Iterator<IndexableRecord> indexableRecords = generator
						.generate(doc);

				while (indexableRecords.hasNext()) {
					IndexableRecord record = indexableRecords.next();
					// Only the first record, or a record from a source already detected as SDF,
					// triggers the check; the check parses the source's whole content, not only
					// this record.
					if (isFirstRecord || isProbableSDF) {
						isFirstRecord = false;
						SdfConvertStatus status = sinkIfSdfSource(
								doc, record);

						if (status == SdfConvertStatus.GOOD_SDF) {
							log.info("Detected source '"
									+ doc.getSourceMetadata().getName()
									+ "' to be SDF.");
							isProbableSDF = true;
							// The SDF parser has already written this source's documents to the
							// sink, so the record is not transformed or written here.
							continue;
						} else if (status == SdfConvertStatus.PARTIAL_SDF) {
							CSImportParseException e = new CSImportParseException(
									"Detected SDF input with invalid syntax, please check your data.");
							if (doc != null && doc.getSourceMetadata() != null) {
								e.setSourceName(doc.getSourceMetadata()
										.getName());
							}
							// Thrown inside the try, so it is caught below and recorded as this
							// source's failure; no later records of the source are processed.
							throw e;
						} else {
							// BAD_SDF: both flags are now false, so this record and all later
							// records of the source take the transformer path without further
							// checks.
							isProbableSDF = false;
						}
					}
					// Transformers run in factory order, and each one receives the previous one's
					// output.
					for (RecordTransformer transform : transformers) {
						try {
							record = transform.transform(record);
						} catch (CSImportParseException ce) {
							// add the source name to any record transformer
							// failure
							if (doc != null && doc.getSourceMetadata() != null) {
								ce.setSourceName(doc.getSourceMetadata().getName());
							}
							throw ce;
						}
					}

					SdfDocument sdfDocument = sdfGen.generateSdf(record);
					dataSink.write(sdfDocument);
				}
			} catch (CSImportParseException e) {
				// A parse failure ends processing of this source only; records already written for
				// it stay in the sink.
				parseExceptions.add(e);
			} catch (RuntimeException re) {
				// Runtime failures, such as the wrapped write errors from SdfWriteHandler, are
				// recorded with the cause's message when there is a cause, otherwise with their
				// own message; checked IO and connection errors escape importData instead.
				String message = re.getMessage();
				Throwable t = null;
				if ((t = re.getCause()) != null) {
					message = t.getMessage();
				}
				CSImportParseException e = new CSImportParseException(message);
				parseExceptions.add(e);
			}

        } //while

        // Closed after all sources and before any collected failures are reported.
        dataSink.close();

        this.sourceFilesCount = numberOfSources;
        int parseExceptionsCount = parseExceptions.size();
        // For example, 10 sources with 3 failures give a message of three lines, each starting
        // with a newline, a sourceFilesCount of 10 and a failure count of 3.
        if (parseExceptionsCount > 0) {
            StringBuffer messages = new StringBuffer();
            for (CSImportParseException i : parseExceptions) {
                messages.append("\n" + i.getMessage());
            }
            CSProcessSourceException throwMe = new CSProcessSourceException(messages.toString());
            throwMe.setSourceFilesCount(sourceFilesCount);
            throwMe.setProcessFileFailuresCount(parseExceptionsCount);
            throw throwMe;
        }
    }

    /**
     * Holds the count from the last importData call that got past its source loop, or 0 before any
     * such run.
     */
    public int getSourceFilesCount() {
    	return this.sourceFilesCount;
    }
    
    /**
     * Receives each document the SDF parser produces and writes it straight to the sink; the flag
     * shows whether a parse error came before or after at least one document.
     */
    class SdfWriteHandler implements SdfDocumentHandler {
        boolean detectedOneValidDoc = false;

        public boolean hasValidDoc() {
            return detectedOneValidDoc;
        }

        public void add(SdfDocument docToAdd) {
            try {
                // Set before the write, so a document counts as valid even if writing it fails;
                // write errors are logged and rethrown unchecked, so the source is reported as
                // failed.
                detectedOneValidDoc = true;
                dataSink.write(docToAdd);
            } catch (IOException e) {
                log.error("Error writing to datasink: " + e.getMessage());
                throw new RuntimeException(e);
            } catch (CSImportConnectionException e) {
                log.error("Error writing to datasink: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    enum SdfConvertStatus {
        GOOD_SDF, PARTIAL_SDF, BAD_SDF
    }

    /**
     * Returns GOOD_SDF when the content parses fully. It returns BAD_SDF when the record does not
     * look like SDF or the parse fails before any document. It returns PARTIAL_SDF when the parse
     * fails after some documents were already written.
     */
    private SdfConvertStatus sinkIfSdfSource(SourceDocument doc, IndexableRecord record) throws IOException {

        // TODO: Could have better checks here.
        if (probableSdf(record)) {
            SdfWriteHandler handler = new SdfWriteHandler();
            try {
                // Each call builds a new parser over the source's full content.
                SdfParser sdfParser = SdfParserFactory.createSdfReader(doc.getSourceContent()
                        .getContent());
                sdfParser = sdfParser.withDocumentHandler(handler);
                sdfParser.parse();
                return SdfConvertStatus.GOOD_SDF;
            } catch (CSSdfParseException e) {
                return handleBadSdf(doc, handler);
            } catch (IOException e) {
                return handleBadSdf(doc, handler);
            }
        } else
            return SdfConvertStatus.BAD_SDF;
    }

    private SdfConvertStatus handleBadSdf(SourceDocument doc, SdfWriteHandler handler) {

        if (!handler.hasValidDoc()) {
            log.debug("Unable to parse the input as sdf, treating '"
                    + doc.getSourceMetadata().getName() + "' as a single document");
            return SdfConvertStatus.BAD_SDF;
        } else {
            log.info("Found invalid sdf stream '" + doc.getSourceMetadata().getName()
                    + "'. \nData convertion was partially successful,"
                    + " please check your output location.");
            return SdfConvertStatus.PARTIAL_SDF;
        }
    }

    private boolean probableSdf(IndexableRecord record) {
        // The decision rests only on the record's Content-Type field, and a missing field counts
        // as possible SDF. "text/plain; charset=utf-8" matches after splitting on ";" and
        // trimming, while the JSON and XML types must match exactly, ignoring case.
        String cType = record.getIndexableFields().get("Content-Type");
        return cType == null || cType.equalsIgnoreCase("application/json")
                || cType.equalsIgnoreCase("application/xml")
                || cType.split(";")[0].trim().equalsIgnoreCase("text/plain");
    }

}
