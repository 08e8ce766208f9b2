/*
 * Writes SDF documents to numbered files on the local filesystem. Batching and serialization are
 * delegated to an OutputStreamDataSink. This object is passed to that sink as its
 * OutputStreamIterator, and its next() opens a new file named from the output location, a running
 * counter and ".sdf". Calls to write and close are passed straight to the delegate.
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.common.OutputStreamDataSink;
import com.a9.cloudsearch.common.OutputStreamIterator;
import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class FSDataSink extends OutputStreamIterator implements DataSink {
   private FSSinkConfig sinkConfig;
   /**
    * Counter for output file names. It is pre-incremented in next(), so the first file gets number
    * 1.
    */
   private long fileCount = 0;
   OutputStreamDataSink outSink;
   private static final Logger log = Logger.getLogger(FSDataSink.class);
   public FSDataSink(FSSinkConfig sConfig) throws TransformerConfigurationException,
         SAXException{
      sinkConfig = sConfig;
      // The batch limits and format are read from the config only here; later setter calls on the
      // config do not change this sink.
      outSink = new OutputStreamDataSink(this, sinkConfig.getMaxNumberOfDocs(), sinkConfig.getMaxBatchSizeInMB(), sinkConfig.getOutputFormat());
   }

   @Override
    public void write(SdfDocument doc) throws IOException,
            CSImportConnectionException {
       outSink.write(doc);
    }

   @Override
    public void write(Iterator<SdfDocument> sdfDocuments) throws IOException, CSImportConnectionException {
       outSink.write(sdfDocuments);
    }

   @Override
   public void close() throws IOException {
      outSink.close();
   }

   @Override
    public boolean hasNext() {
        // Always true, so there is no limit on how many output files may be opened.
        return true;
    }

   @Override
    public OutputStream next() {
       try {
         // Example: output location "/out/" gives "/out/1.sdf", then "/out/2.sdf". A location that
         // was not an existing directory gets no separator added, so "/out/run" gives
         // "/out/run1.sdf".
         return new FileOutputStream(new File(sinkConfig.getOutputLocation() + (++fileCount) + ".sdf"));
      } catch (FileNotFoundException e) {
         log.error("File not found", e);
         return null;
      }
    }

   @Override
    public void remove() {
    }

}
