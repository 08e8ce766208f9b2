/*
 * Holds the settings for reading import documents from one or more S3 locations: the locations
 * themselves, an optional client, a delegation token and credentials.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;
import com.a9.cloudsearch.service.util.S3UriHelper;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;

public class S3SourceConfig extends CSImportDataSourceConfigImplBase {

    private AmazonS3 s3Client = null;
    private String delegationToken;
    private AWSCredentials awsCredentials;

    public S3SourceConfig(AmazonS3 s3Client, String [] locations) {
        // Every location is checked before any is stored, so a single bad entry throws before
        // anything is set. An empty array passes.
        for (String location : locations) {
            if (!S3UriHelper.isValidS3Uri(location)) {
                throw new IllegalArgumentException("The source location " + location + " must be specified" +
                        " as a full URI of the form s3://<bucket>[/key-prefix]");
            }
        }
        setLocations(locations);
        setS3Client(s3Client);
    }

    /**
     * Marks this configuration as an S3 source for code that branches on the source type.
     */
    @Override
    public CSImportDataSourceConfig.SourceType getSourceType() {
        return CSImportDataSourceConfig.SourceType.S3;
    }

    public AWSCredentials getCredentails() {
        return this.awsCredentials;
    }

    public void setCredentials(AWSCredentials awsCredentials) {
        this.awsCredentials = awsCredentials;
    }

    /**
     * S3SourceReader and S3SourceDocument add this token as the x-amz-security-token header on
     * list, metadata and get requests whenever it is not null.
     */
    public String getDelegationToken() {
        return this.delegationToken;
    }

    public void setDelegationToken(String delegationToken) {
        this.delegationToken = delegationToken;
    }

    /**
     * When set, this client takes precedence over the one passed to S3SourceReader.
     */
    public AmazonS3 getS3Client() {
        return s3Client;
    }

    public void setS3Client(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }
}
