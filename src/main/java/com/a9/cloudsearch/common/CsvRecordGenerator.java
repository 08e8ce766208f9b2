package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.RecordGenerator;
import com.a9.cloudsearch.csimport.SourceDocument;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.csv.writer.CSVConfig;
import org.apache.commons.csv.writer.CSVConfigGuesser;
import org.apache.log4j.Logger;
import org.apache.tika.metadata.Metadata;

/**
 * Turns a CSV source into one record per data row, using the first line as the column names.
 */
public class CsvRecordGenerator implements RecordGenerator {

	private final static char CSV_SEPERATOR = ',';
	private Metadata metaData;
	private static Logger log = Logger.getLogger(CsvRecordGenerator.class);

	public CsvRecordGenerator(Metadata meta) {
		metaData = meta;
	}

	/**
	 * Maps every '\r' to '\n' in both read paths, so "\r\n" becomes "\n\n" and a lone '\r' ends a
	 * line.
	 */
	class DecoratedInputStreamReader extends InputStreamReader {

		public DecoratedInputStreamReader(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c == '\r') {
				return '\n';
			}
			return c;
		}

		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			// Only the chars actually read, from offset onwards, are rewritten; a result of -1
			// leaves the buffer untouched.
			int read = super.read(cbuf, offset, length);
			for (int i = 0; i < read; i++) {
				if (cbuf[offset + i] == '\r') {
					cbuf[offset + i] = '\n';
				}

			}
			return read;
		}
	}

	public Iterator<IndexableRecord> generate(SourceDocument doc)
			throws CSImportParseException {
		try {
			// need to replace \r with \n

			InputStream in = doc.getSourceContent().getContent();
			// CsvConfigGuesser reads a line
			// make sure we set the stream to be resetable
			if (!in.markSupported()) {
				in = new BufferedInputStream(in);
			}

			// guess the csv format
			CSVConfig config = null;
			// The guesser reads from the start of the stream and resets it afterwards, so the
			// parser below still sees the header line.
			try {
				config = new NoArrayOverflowCsvConfigGuesser(in).guess();
			} catch (ArrayIndexOutOfBoundsException e) {
				// ignore and use default
				log.warn("Error detecting csv config, using default");
			}
			// cvsparser is initalized with a copy of the default strategy, so the shared one is
			// never changed
			CSVStrategy strategy = (CSVStrategy) CSVStrategy.DEFAULT_STRATEGY.clone();
			// use the guessed field sperator
			strategy.setDelimiter(config == null ? CSV_SEPERATOR : config
					.getDelimiter());

			// CsvDecoratedInputStreamReader decorates a reader and replace \r
			// with \n
			// without this if the content has \r the parser wont work
			// correctly
			CSVParser parser = new CSVParser(new DecoratedInputStreamReader(in),
					strategy);
			// First line is the header; it is null for an empty stream, and the iterator then
			// rejects the file.
			String[] headers = parser.getLine();

			return new CsvRecordIterator(doc, metaData, parser, headers);

		} catch (IOException e) {
			CSImportParseException throwMe = new CSImportParseException(e);
			if (doc != null && doc.getSourceMetadata() != null) {
				throwMe.setSourceName(doc.getSourceMetadata().getName());
			}
			throw throwMe;
		}

	}

	/**
	 * A class to make sure we don't crash with out of bound exception
	 * 
	 * 
	 */
	static class NoArrayOverflowCsvConfigGuesser extends CSVConfigGuesser {
		/**
		 * Creates a guesser that examines the contents of the given stream
		 * 
		 * 
		 * @param inputStream a stream that supports mark and reset
		 * 
		 */
		public NoArrayOverflowCsvConfigGuesser(InputStream inputStream) {
			// The stream is marked before the superclass reads, so guess() can reset it to the
			// start.
			super(getDecoratedInputStream(inputStream));
		}

		private static InputStream getDecoratedInputStream(
				InputStream inputStream) {
			// CsvConfigGuesser reads aline
			// make sure we set the stream to be resetable
			if (!inputStream.markSupported()) {
				// Callers must wrap streams that cannot mark, as generate() does with a
				// BufferedInputStream.
				throw new IllegalArgumentException("marking not supported");
			}
			// lines may be very long, so allow the largest read-ahead limit
			inputStream.mark(Integer.MAX_VALUE);

			return inputStream;
		}

		public CSVConfig guess() {
			String[] newLines;
			try {
				// read only the first few lines, line by line, to guess the format
				// if the lines are longer we might end up reading the entire
				// file into memory

				BufferedReader bIn = new BufferedReader(
						new InputStreamReader(getInputStream()));
				// Holds up to 11 lines: the loop stores lines at indexes 0 through 10.
				String[] lines = new String[11];
				String line = null;
				int counter;
				for (counter = 0; (line = bIn.readLine()) != null && counter <= 10; counter++) {
					lines[counter] = line;
				}

				if (counter < lines.length) {
					newLines = new String[counter];
					System.arraycopy(lines, 0, newLines, 0, counter);
					lines = newLines;
				}

				// Any failure while analysing is logged and swallowed; the result is then whatever
				// config the superclass holds, possibly null.
				analyseLines(lines);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} // ignore and use default
			finally {
				if (getInputStream() != null) {
					try {
						// Rewinds to the mark set in the constructor, then replaces that mark with
						// a zero-length one.
						getInputStream().reset();
						getInputStream().mark(0);
					} catch (Exception e) {
						// ignore
					}
				}
			}

			CSVConfig conf = config;
			// The field is cleared and only the returned reference keeps the guessed config.
			this.config = null;
			return conf;
		}
	}
}
