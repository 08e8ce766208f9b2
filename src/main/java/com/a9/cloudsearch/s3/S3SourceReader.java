/*
 * Produces import documents for every object under each configured S3 location, one location at a
 * time. The constructor lists the first location straight away. nextPrefix turns the next location
 * into a list request and wraps its first page in an ObjectListingIterator, which fetches later
 * pages itself. Each object summary becomes an S3SourceDocument that shares this reader's client
 * and config.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;
import com.a9.cloudsearch.sdf.util.S3Helper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;

import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;

public class S3SourceReader implements SourceReader {

	private AmazonS3 s3Client = null;
	private S3SourceConfig config;
	private Iterator<String> locations;
	private final static String S3 = "s3";
    private ObjectListingIterator objectListing;

    public S3SourceReader(S3SourceConfig sourceConfig, AmazonS3 client) {
		this.config = sourceConfig;
		this.s3Client = client;
		// A client set on the config takes precedence over the one passed in.
		if (sourceConfig.getS3Client() != null) {
			this.s3Client = sourceConfig.getS3Client();
		}
		locations = Arrays.asList((String[]) sourceConfig.getLocations()).iterator();
        nextPrefix();
	}

    private void nextPrefix() {
        if (locations.hasNext()) {
            ListObjectsRequest loRequest = new ListObjectsRequest();
            URI uri = S3Helper.getS3URI(locations.next());
            loRequest.setBucketName(S3Helper.bucketName(uri));
            // The key part of the location becomes the listing prefix, so every key that starts
            // with it is listed.
            loRequest.setPrefix(S3Helper.keyName(uri));
            if (config.getDelegationToken() != null) {
                loRequest.putCustomRequestHeader("x-amz-security-token", config.getDelegationToken());
            }
            objectListing = new ObjectListingIterator(s3Client, s3Client.listObjects(loRequest));
        }
    }

    @Override
    public boolean hasNext() {
        // Locations that list no objects are skipped here, so next() has a document to return.
        while (!objectListing.hasNext() && locations.hasNext()) {
            nextPrefix();
        }
        return objectListing.hasNext();
    }

    @Override
    public SourceDocument next() {
        // An empty listing moves on to the next location and tries again, and null is returned
        // only once every location is used up.
        if (objectListing.hasNext())
            return new S3SourceDocument(s3Client, objectListing.next(), config);
        else if (locations.hasNext()) {
            nextPrefix();
            return next();
        } else {
            return null;
        }
    }

    @Override
	public void remove() {

	}

	@Override
	public String getId() {
		return S3;
	}

}
