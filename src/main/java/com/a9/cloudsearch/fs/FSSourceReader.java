/*
 * Reads every file named by the locations of a source config, one location at a time. Each
 * location is expanded by FSListFiles only when the previous one runs out, and each resulting path
 * becomes an FSSourceDocument. The reader id is always "fs".
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;

import java.util.Arrays;
import java.util.Iterator;

public class FSSourceReader implements SourceReader {

  private final static String FILE_SYSTEM = "fs";
  CSImportDataSourceConfig sourceConfig;
  private Iterator<String> locations;
  private FSListFiles subFiles;

  public FSSourceReader(CSImportDataSourceConfig config) {
    sourceConfig = config;
    // The locations are cast to a String array. The first location is expanded at once so that
    // hasNext has a listing to check.
    locations = Arrays.asList((String[]) sourceConfig.getLocations()).iterator();
    if (locations.hasNext()) {
      subFiles = new FSListFiles(locations.next());
    }
  }

  public String getId() {
    return FILE_SYSTEM;
  }

  public boolean hasNext() {
    // Locations that expand to nothing are skipped here, so next() has a document to return.
    while ((subFiles == null || !subFiles.hasNext()) && locations.hasNext()) {
      subFiles = new FSListFiles(locations.next());
    }
    return subFiles != null && subFiles.hasNext();
  }

  /**
   * Returns null once everything is used up. Each empty location costs one recursive call here,
   * while hasNext skips empty locations in a loop, so calling hasNext first avoids that recursion.
   */
  public SourceDocument next() {
    if (subFiles != null && subFiles.hasNext()) {
      return new FSSourceDocument(subFiles.next(), sourceConfig);
    } else if (locations.hasNext()) {
      subFiles = new FSListFiles(locations.next());
      return next();
    } else {
      return null;
    }
  }

  /**
   * Does nothing; documents cannot be removed through this reader.
   */
  public void remove() {

  }
}
