/*
 * Presents one S3 object as an import document. Its metadata is fetched from S3 on the first
 * request and cached, while its content is downloaded afresh on each request. Both requests target
 * the bucket and key from the listing summary and carry the config's delegation token when one is
 * set.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class S3SourceDocument implements SourceDocument {

    private AmazonS3 client;
    private S3ObjectSummary summary;
    private S3SourceConfig config;
    private S3SourceMetaData metaData;

    public S3SourceDocument(AmazonS3 client, S3ObjectSummary summary, S3SourceConfig config) {
        this.client = client;
        this.summary = summary;
        this.config = config;
    }

    @Override
    public SourceDocumentMetadata getSourceMetadata() {
        // Only the first call issues a metadata request. Later calls return the cached
        // S3SourceMetaData, which also keeps the listing summary for the id and name.
        if (metaData == null) {
            GetObjectMetadataRequest metaRequest = new GetObjectMetadataRequest(summary.getBucketName(), summary.getKey());
            if (config.getDelegationToken() != null) {
                metaRequest.putCustomRequestHeader("x-amz-security-token", config.getDelegationToken());
            }
            metaData = new S3SourceMetaData(summary, client.getObjectMetadata(metaRequest));
        }
        return metaData;
    }

    @Override
    public SourceDocumentContent getSourceContent() {
        return new SourceDocumentContent() {
            @Override
            public InputStream getContent() throws IOException {
                // Each getContent call starts a new GET, so calling it twice downloads the object
                // twice. Closing the returned buffered stream closes the S3 content stream beneath
                // it.
                GetObjectRequest getObjectRequest = new GetObjectRequest(summary.getBucketName(), summary.getKey());
                if (config.getDelegationToken() != null) {
                    getObjectRequest.putCustomRequestHeader("x-amz-security-token", config.getDelegationToken());
                }
                return new BufferedInputStream(client.getObject(getObjectRequest).getObjectContent());
            }
        };
    }

}
