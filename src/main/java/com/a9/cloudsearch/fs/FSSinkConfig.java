package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.File;

/**
 * Settings for writing SDF output to the filesystem: output location, a batch size in megabytes, a
 * document count per batch, and the output format. The shorter constructors fill the missing
 * values with the CSImportConstants defaults and JSON format. The location is normalized when it
 * is set, so an existing directory always ends with a separator and FSDataSink can append file
 * numbers directly.
 */
public class FSSinkConfig implements CSImportDataSinkConfig {
   private String outputLocation;
   long batchSize;
   long batchDocs;
   SdfConstants.SdfFormat format;
   public FSSinkConfig(String outputLocation) {
      this(outputLocation, CSImportConstants.MAX_BATCH_SIZE_MB, CSImportConstants.DEFAULT_BATCH_NUM_DOCS,
            SdfConstants.SdfFormat.JSON_FORMAT);
   }
   /**
    * batchSize is in megabytes and is read back through getMaxBatchSizeInMB.
    */
   public FSSinkConfig(String outputLocation, long batchSize){
      this(outputLocation, batchSize, CSImportConstants.DEFAULT_BATCH_NUM_DOCS, SdfConstants.SdfFormat.JSON_FORMAT);
   }
   public FSSinkConfig(String outLocation, long batchSize, long batchdocs,
         SdfConstants.SdfFormat format){
      setOutputLocation(outLocation);
      this.batchSize = batchSize;
      this.batchDocs = batchdocs;
      this.format = format;
   }

   public String getOutputLocation() {
      return outputLocation;
   }

   /**
    * @return the batchSize
    */
   public long getMaxBatchSizeInMB() {
      return batchSize;
   }

   /**
    * @return the batchDocs
    */
   public long getMaxNumberOfDocs() {
      return batchDocs;
   }

   /**
    * @return the format
    */
   public SdfConstants.SdfFormat getOutputFormat() {
      return format;
   }

   public void setOutputLocation(String outputLocation) {
      File file = new File(outputLocation);
      // Only a path that exists as a directory at this moment gets the separator. A missing
      // directory or a file-name prefix is kept as given; for example, an existing directory "out"
      // becomes "out/" on Unix-like systems.
      if (file.isDirectory() && !outputLocation.endsWith(File.separator)) {
         outputLocation += File.separator;
      }
      this.outputLocation = outputLocation;
   }

   /**
    * FSDataSink reads the batch settings once, when it is constructed, but reads the output
    * location on every file it opens.
    */
   public void setBatchSize(long batchSize) {
      this.batchSize = batchSize;
   }
   public void setBatchDocs(long batchDocs) {
      this.batchDocs = batchDocs;
   }
   public void setFormat(SdfConstants.SdfFormat format) {
      this.format = format;
   }

}
