/*
 * Walks every object summary in an S3 listing across all its pages. It drains the current page's
 * summaries, and when the listing is truncated it asks the client for the next batch and carries
 * on from there.
 */
package com.a9.cloudsearch.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;

public class ObjectListingIterator implements Iterator<S3ObjectSummary> {

    private AmazonS3 client;
    private ObjectListing listings;
    private Iterator<S3ObjectSummary> objectSummaries;

    public ObjectListingIterator(AmazonS3 client, ObjectListing listings) {
        this.client = client;
        this.listings = listings;
        this.objectSummaries = listings.getObjectSummaries().iterator();
    }

    @Override
    public boolean hasNext() {
        // Reports more items while another page exists, without fetching that page yet.
        return this.objectSummaries.hasNext() || listings.isTruncated();
    }

    @Override
    public S3ObjectSummary next() {
        if (this.objectSummaries.hasNext())
            return this.objectSummaries.next();
        else if (listings.isTruncated()) {
            // Fetches the following page using the previous listing as the continuation marker,
            // then recurses to return that page's first summary.
            listings = client.listNextBatchOfObjects(listings);
            this.objectSummaries = listings.getObjectSummaries().iterator();
            return next();
        } else {
            return null;
        }
    }

    @Override
    public void remove() {

    }
}
