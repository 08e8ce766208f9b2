/*
 * Source configuration listing filesystem locations to read and reporting source type FS.
 * FSSourceReader expands each location with FSListFiles.
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;

public class FSSourceConfig extends CSImportDataSourceConfigImplBase {
   public FSSourceConfig(String[] locations) {
      setLocations(locations);
   }

   @Override
   public CSImportDataSourceConfig.SourceType getSourceType() {
      return CSImportDataSourceConfig.SourceType.FS;
   }
}
