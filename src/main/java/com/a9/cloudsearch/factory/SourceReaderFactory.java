/*
 * Picks the source reader for a source configuration by its runtime type. S3 configs get an
 * S3SourceReader whose client is wrapped in RetryingS3Client, filesystem configs get an
 * FSSourceReader, and upload configs get an FISourceReader. Any other config, including null, is
 * logged and yields null, so callers must check the result.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceReader;
import com.a9.cloudsearch.fi.FISourceConfig;
import com.a9.cloudsearch.fi.FISourceReader;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.fs.FSSourceReader;
import com.a9.cloudsearch.s3.RetryingS3Client;
import com.a9.cloudsearch.s3.S3SourceConfig;
import com.a9.cloudsearch.s3.S3SourceReader;
import com.amazonaws.services.s3.AmazonS3;

import org.apache.log4j.Logger;

public class SourceReaderFactory {
   private static final Logger log = Logger.getLogger(SourceReaderFactory.class);
   public static SourceReader getSourceReader(CSImportDataSourceConfig sourceConfig) {

      if(sourceConfig instanceof S3SourceConfig ){
         log.debug("Creating S3 source reader");
         S3SourceConfig sConfig = (S3SourceConfig)sourceConfig;
         AmazonS3 s3Client = sConfig.getS3Client();
         // Each call wraps the config's client in a new RetryingS3Client before the reader
         // receives it.
         s3Client = new RetryingS3Client(s3Client);
         return new S3SourceReader(sConfig, s3Client);
      }
      else if(sourceConfig instanceof FSSourceConfig){
         log.debug("Creating filesytem source reader");
         return new FSSourceReader((FSSourceConfig) sourceConfig);
      }
      else if(sourceConfig instanceof FISourceConfig){
         log.debug("Creating stream source reader");
         return new FISourceReader((FISourceConfig) sourceConfig);
      }
      // Reached only when no instanceof branch matched, because each matching branch returns.
      log.error("No valid source reader found");
      return null;
   }

}
