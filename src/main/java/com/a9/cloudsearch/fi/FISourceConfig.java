/*
 * Source configuration for documents that arrive as uploaded FileItem objects rather than as
 * paths. It reports source type FI, which SourceReaderFactory turns into an FISourceReader.
 */
package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;

import org.apache.commons.fileupload.FileItem;

public class FISourceConfig extends CSImportDataSourceConfigImplBase {

   private FileItem[] fileItems;
    @Override
    public CSImportDataSourceConfig.SourceType getSourceType() {
        return CSImportDataSourceConfig.SourceType.FI;
    }
    public FISourceConfig(FileItem[] fileItems) {
       this.fileItems = fileItems;
    }
    /**
     * Returns the stored array itself, not a copy.
     */
    public final FileItem[] getFileItems(){
       return fileItems;
    }
}
