/*
 * Collects everything written into memory and uploads it as one S3 object when the stream is
 * closed, so nothing is sent before close.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.sdf.util.S3Helper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

public class S3OutputStream extends OutputStream {

    private ByteArrayOutputStream out;
    private AmazonS3 client;
    private String delegationToken;
    private String outputLocation;
    private String outputFormat;

    public S3OutputStream(AmazonS3 client, String delegationToken, String outputLocation, String outputFormat) {
        this.client = client;
        this.delegationToken = delegationToken;
        this.outputLocation = outputLocation;
        this.outputFormat = outputFormat;
        this.out = new ByteArrayOutputStream();
    }

    /**
     * Only the single-byte write is overridden, so array writes inherited from OutputStream arrive
     * here one byte at a time.
     */
    @Override
    public void write(int b) throws IOException {
        this.out.write(b);
    }

    @Override
    public void close() throws IOException {
        out.close();
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here, and
        // the length set next is the full buffered size.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        ObjectMetadata metaData = new ObjectMetadata();
        metaData.setContentLength(out.size());
        metaData.setContentEncoding("UTF8");
        metaData.setContentType(outputFormat);
        URI uri = S3Helper.getS3URI(outputLocation);
        PutObjectRequest putObjectRequest = new PutObjectRequest(S3Helper.bucketName(uri), S3Helper.keyName(uri), in, metaData);
        // When a delegation token is present, it is sent as the x-amz-security-token header.
        if (this.delegationToken != null) {
            putObjectRequest.putCustomRequestHeader("x-amz-security-token", delegationToken);
        }
        client.putObject(putObjectRequest);
    }

}
