/*
 * Answers document metadata questions using an S3 listing summary together with the object's
 * fetched metadata.
 */
package com.a9.cloudsearch.s3;

import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.IOException;

public class S3SourceMetaData implements SourceDocumentMetadata {

    private final static String DOCID_SEPERATOR = "/";
    private S3ObjectSummary summary;
    private ObjectMetadata metadata;

    public S3SourceMetaData(S3ObjectSummary summary, ObjectMetadata objectMetadata) {
        this.summary = summary;
        this.metadata = objectMetadata;
    }

    @Override
    public String getId() {
        // Bucket docs with key a/b.txt gives the id docs/a/b.txt, which also serves as the
        // location.
        return summary.getBucketName() + DOCID_SEPERATOR + summary.getKey();
    }

    @Override
    public String getName() {
        // File is used only to take the last path segment, so key a/b.txt gives b.txt.
        return new File(summary.getKey()).getName();
    }

    @Override
    public String getContentType() throws IOException {
        return metadata.getContentType();
    }

    @Override
    public String getLocation() {
        return getId();
    }

    @Override
    public long getModifiedTime() {
        // Returns milliseconds since the epoch, taken from the Last-Modified date in the fetched
        // metadata.
        return metadata.getLastModified().getTime();
    }

    @Override
    public long size() {
        return metadata.getContentLength();
    }

}
