/*
 * Builds the data sink that matches the runtime type of a sink configuration. A domain config
 * gives a CSDomainSink, an S3 config gives an S3DataSink, and a filesystem config gives an
 * FSDataSink. A transformer-configuration or SAX failure while building the sink is logged and
 * returned as null. A config of no known type also returns null, so callers must check the result.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.cs.CSDomainSink;
import com.a9.cloudsearch.cs.CSDomainSinkConfig;
import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.fs.FSDataSink;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.s3.RetryingS3Client;
import com.a9.cloudsearch.s3.S3DataSink;
import com.a9.cloudsearch.s3.S3SinkConfig;
import com.amazonaws.services.s3.AmazonS3;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DataSinkFactory {

   private static final Logger log = Logger.getLogger(DataSinkFactory.class);

   /**
    * The branches are tested in order. A null config fails every instanceof test and reaches the
    * final null return.
    */
   public static DataSink getDataSink(CSImportDataSinkConfig sinkConfig){
      try{
         if(sinkConfig instanceof CSDomainSinkConfig){
            CSDomainSinkConfig sConfig = (CSDomainSinkConfig)sinkConfig;
            return new CSDomainSink(sConfig);
         }
         else if(sinkConfig instanceof S3SinkConfig){
            log.debug("Creating S3 sync");
            S3SinkConfig sConfig = (S3SinkConfig)sinkConfig;
            AmazonS3 client = sConfig.getS3Client();
            // The sink gets the config's client wrapped in RetryingS3Client, not the raw client;
            // each call creates a new wrapper.
            client = new RetryingS3Client(client);
            return new S3DataSink(sConfig, client);
         }
         else if(sinkConfig instanceof FSSinkConfig) {
            log.debug("Creating filesytem sync");
            FSSinkConfig sConfig = (FSSinkConfig)sinkConfig;
            return new FSDataSink(sConfig);
         }
      } catch (TransformerConfigurationException e) {
         log.error("Error initializing Sink", e);
         return null;
      } catch (SAXException e) {
         log.error("Error initializing Sink", e);
         return null;
      }
      // Reached only when no branch matched, because every matching branch returns.
      log.error("No valid sink found");
      return null;
   }
}
