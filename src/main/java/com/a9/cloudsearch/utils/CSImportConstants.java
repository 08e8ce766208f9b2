package com.a9.cloudsearch.utils;

public class CSImportConstants {

	/**
	 * Prevent instantiation since this class only holds constants
	 */
	private CSImportConstants() {
		
	}
	
	  // 5MB max batch size. Change this number to allow for overhead
	  public static final int MAX_BATCH_SIZE_MB = 5;
	  // 3MB max field size. Change this number to allow for overhead
	  public static final int MAX_FIELD_SIZE_MB = 3;
	  // An arbitrary (large enough) number of docs per batch so the main consideration is the MAX_BATCH_SIZE_MB
	  public static final long DEFAULT_BATCH_NUM_DOCS = 5000000L;
	  // Name of the field that holds the record content
	  public static final String RECORD_CONTENT = "content";

	  // Default system parameters
	  public static final long DEFAULT_MAX_FIELD_COUNT = 200L;
	  /**
	   * Each limit is in the unit its suffix names; 20000000 bytes is about 19 MiB.
	   */
	  public static final long DEFAULT_MAX_FIELD_NAME_CHARS = 64L;
	  public static final long DEFAULT_MAX_DOC_SIZE_BYTES = 20000000L;
	  public static final long DEFAULT_MAX_DOCID_CHARS = 128L;
	  /**
	   * This is a width, not a value: 32 bits spans 2^32 = 4294967296 versions.
	   */
	  public static final long DEFAULT_MAX_VERSION_BITS = 32L;
	  public static final int DEFAULT_SDF_VERSION = 1;
	  public static final String DEFAULT_SDF_LANGUAGE = "en";

	public static enum CSVTreatment {
		/** Treat the entire line as a Text field */
		TEXT,
		/** Use CSV format and create a field for each token **/
		CSV;
	};
	
}
