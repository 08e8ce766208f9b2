package com.a9.cloudsearch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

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
		    try {
		      return pattern.parse(format).getTime();
		    } catch (ParseException e) {
		      log.error("Error parsing time:" + format + ", defaulting to 0");
		      // This 0 equals the epoch, so it cannot be told apart from a real 1970 timestamp.
		      return 0;
		    }
		  }
}
