/*
 * Supplies the file-system sink's output streams as S3 uploads, with each stream going to its own
 * numbered object.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.fs.FSDataSink;
import com.amazonaws.services.s3.AmazonS3;

import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

public class S3DataSink extends FSDataSink {

	public S3DataSink(S3SinkConfig sConfig, AmazonS3 client) throws TransformerConfigurationException, SAXException {
		super(sConfig);
		sinkConfig = sConfig;
		s3Client = client;
	}

	private int fileCount = 0;

	private S3SinkConfig sinkConfig;
	private AmazonS3 s3Client;

	@Override
	public OutputStream next() {
		return new S3OutputStream(s3Client, sinkConfig.getDelegationToken(), sinkConfig.getOutputLocation() + ++fileCount + ".sdf",
                              "application/" + sinkConfig.getOutputFormat());
	}

}
