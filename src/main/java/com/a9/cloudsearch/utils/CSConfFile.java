package com.a9.cloudsearch.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CSConfFile {

	/**
	 * 
	 * Private constructor.
	 * @throws IOException
	 */
	private CSConfFile() throws IOException {
		
		init();
	}
	
	/**
	 * 
	 * Returns instance of CSConfFile
	 * @return - An instance of CSConfFile
	 * @throws IOException
	 */
	public static synchronized CSConfFile getInstance() throws IOException {
		
		if (instance == null) {
			instance = new CSConfFile();
		}
		
		return instance;
	}
	
	/**
	 * Returns the root directory for the configuration files. 
	 * 
	 * @return A default value of empty string or the value of the system environment variable "CS_HOME".
	 */
	private static String getPathRoot() {
		String csHome = "";
		Map<String, String> env = System.getenv();
	    if (env.containsKey("CS_HOME")) {
	    	csHome= env.get("CS_HOME"); 
	    }
	    // The separator is appended only to a non-empty root, so "/opt/cs" becomes "/opt/cs/"
	    // while an unset root stays "".
	    if (csHome.length() > 0 && !csHome.endsWith(File.separator)) {
	    	csHome = csHome + File.separator;
	    }
	    
	    return csHome;
	  }  

	/**
	 * 
	 * Loads the set of supported content types from the conf file
	 * @throws IOException
	 */
	private void init() throws IOException {

		String confFileName = getPathRoot() + CONF_DIR_NAME + File.separator + SUPPORTED_CONTENTTYPES_FILENAME;
		InputStream is = null;
		
		try {

			// getPathRoot() is empty only when CS_HOME is unset or empty, so only then is the
			// classpath searched; a set CS_HOME always reads straight from disk.
			if(getPathRoot().equalsIgnoreCase("") ) {
				confFileName = CONF_DIR_NAME + File.separator + SUPPORTED_CONTENTTYPES_FILENAME;
				ClassLoader cLoader = getClass().getClassLoader();
				/*
				 * Look for the file under "conf" on the classpath first, then at the
				 * classpath root, and finally on disk relative to the working directory.
				 */
				is = cLoader.getResourceAsStream(confFileName);

				if(is == null) {
					is = cLoader.getResourceAsStream(SUPPORTED_CONTENTTYPES_FILENAME);
				}

				if(is == null) {
					is = new FileInputStream(new File(confFileName));
				}

			} else {
				is = new FileInputStream(new File(confFileName));
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String supportedCT = null;
			supportedContentTypes = new HashSet<String>();

			// Each trimmed line is one entry. Lines starting with "#" are skipped, "allow-all" in
			// any case sets the flag instead of an entry, duplicates collapse, and a blank line
			// adds "".
			while ((supportedCT = reader.readLine()) != null) {

				String supportedContetntType = supportedCT.trim();
				if (!supportedContetntType.startsWith(COMMENT_CHAR)) {
					if(supportedContetntType.equalsIgnoreCase(ALLOW_ALL)) {
						allowAllTypes = true;
					} else {
						supportedContentTypes.add(supportedContetntType);
					}
				}
			}

		} catch (FileNotFoundException e) {
			// If loading fails, no instance is stored, so the next getInstance() call reads the
			// file again.
			throw new IllegalArgumentException(
					"Error loading configuration file " + confFileName + " : File not found");
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Error loading configuration file " + SUPPORTED_CONTENTTYPES_FILENAME + " : " + e.getMessage());
		} finally {
			// Closing the underlying stream also releases the reader built on it.
			if (is != null) 
				is.close();
		}

	}
	
	/**
	 * 
	 * Checks if a content type is supported
	 * @param contentType - The content type to check
	 * @return - True if the content type is supported
	 */
	public boolean supportsType(String contentType) {
		
		// allow-all overrides the set; otherwise matching is exact and case-sensitive.
		if(allowAllTypes) {
			return true;
		}
		
		return supportedContentTypes.contains(contentType);
	}
	
	
	private static CSConfFile instance;
	
	private static final String CONF_DIR_NAME = "conf";
	private static final String SUPPORTED_CONTENTTYPES_FILENAME = "generate-sdf-content-types";
	private static final String COMMENT_CHAR = "#";
	private static final String ALLOW_ALL = "allow-all";
	
	private Set<String> supportedContentTypes = null;
	private boolean allowAllTypes = false;

	
}
