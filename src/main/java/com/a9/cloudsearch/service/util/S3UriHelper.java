/*
 * Checks an s3 location by parsing it with S3Helper and requiring the s3 scheme and a non-empty
 * host as the bucket; a string that URI.create cannot parse counts as invalid instead of throwing.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.sdf.util.S3Helper;

import java.net.URI;

public class S3UriHelper {

    private S3UriHelper() {
    }

    /**
     * True for s3://<bucket>[/key-prefix] with a non-empty bucket.
     */
    public static boolean isValidS3Uri(String location) {
        try {
            URI uri = S3Helper.getS3URI(location);
            String bucket = S3Helper.bucketName(uri);
            return "s3".equals(uri.getScheme()) && bucket != null && !bucket.isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
