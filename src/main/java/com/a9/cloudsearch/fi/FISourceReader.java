/*
 * Walks the FileItem array of an FISourceConfig in order and wraps each item in a new
 * FISourceDocument; the reader id is always "fi".
 */
package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.fileupload.FileItem;

public final class FISourceReader implements SourceReader {
    private final static String FILE_ITEM = "fi";
    FISourceConfig sourceConfig;
    private Iterator<FileItem> fileItems;
    public FISourceReader(FISourceConfig config){
        sourceConfig = config;
        fileItems = Arrays.asList(sourceConfig.getFileItems()).iterator();
    }
    public String getId() {
        return FILE_ITEM;
    }

    public boolean hasNext() {
        return fileItems.hasNext();
    }

    /**
     * When the items are used up this returns null instead of throwing NoSuchElementException, so
     * callers should test hasNext first.
     */
    public SourceDocument next() {
        if (fileItems.hasNext()){
            return new FISourceDocument(fileItems.next());
        }
        return null;
    }

    /**
     * Does nothing; items cannot be dropped through this reader.
     */
    public void remove() {

    }
}
