package com.a9.cloudsearch.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CSImportUtils {

	/**
	 * Prevent instantiation since this class only holds static methods
	 */
	private CSImportUtils() {
		
	}
	
	 private static Logger log = Logger.getLogger(CSImportUtils.class);

		/**
		 * Returns the timestamp for input strings of the format yyyy-MM-dd'T'HH:mm
		 * Returns 0 for anything else.
		 */
		public static long getTimestamp(String format) {
		    // A new formatter is built per call because SimpleDateFormat is not thread-safe, and
		    // parsing uses the default time zone.
		    SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		    // Strict, and the whole input must match: out-of-range fields or trailing text give 0.
		    pattern.setLenient(false);
		    ParsePosition position = new ParsePosition(0);
		    Date date = pattern.parse(format, position);
		    if (date != null && position.getIndex() == format.length()) {
		      return date.getTime();
		    }
		    log.error("Error parsing time:" + format + ", defaulting to 0");
		    // This 0 equals the epoch, so it cannot be told apart from a real 1970 timestamp.
		    return 0;
		  }
}
