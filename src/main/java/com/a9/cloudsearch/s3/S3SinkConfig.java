/*
 * Holds the settings for writing output to S3: the file-system sink settings, plus the S3 client,
 * an optional delegation token and credentials.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.service.util.S3UriHelper;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;

public class S3SinkConfig extends FSSinkConfig {

    private AmazonS3 s3Client = null;
    private String delegationToken;
    private AWSCredentials awsCredentials;

    public S3SinkConfig(AmazonS3 s3Client, String outputLocation, long batchSize) {
        super(outputLocation, batchSize);
        if (!S3UriHelper.isValidS3Uri(outputLocation)) {
            throw new IllegalArgumentException("The output location " + outputLocation + " must be specified" +
                    " as a full URI of the form s3://<bucket>[/key-prefix]");
        }
        setS3Client(s3Client);
    }

    public S3SinkConfig(AmazonS3 s3Client, String outLocation, long batchSize, long batchdocs,
            SdfConstants.SdfFormat format) {
        // This constructor stores the location as given, without the S3UriHelper check that the
        // three-argument constructor makes.
        super(outLocation, batchSize, batchdocs, format);
        setS3Client(s3Client);
    }

    public AWSCredentials getCredentails() {
        return this.awsCredentials;
    }

    public void setCredentials(AWSCredentials awsCredentials) {
        this.awsCredentials = awsCredentials;
    }

    /**
     * S3DataSink passes this token to every S3OutputStream it creates, which sends it as
     * x-amz-security-token. A null token sends no header.
     */
    public String getDelegationToken() {
        return this.delegationToken;
    }

    public void setDelegationToken(String delegationToken) {
        this.delegationToken = delegationToken;
    }

    public AmazonS3 getS3Client() {
        return s3Client;
    }

    public void setS3Client(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }
}
