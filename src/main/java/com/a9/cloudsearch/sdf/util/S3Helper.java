package com.a9.cloudsearch.sdf.util;

import java.net.URI;

/**
 * Splits s3://bucket/key locations into bucket and key.
 */
public class S3Helper {

    private S3Helper() {
    }

    /**
     * A malformed location gives IllegalArgumentException.
     */
    public static URI getS3URI(String location) {
        return URI.create(location);
    }

    public static String bucketName(URI uri) {
        return uri.getHost();
    }

    /**
     * The path without its leading "/", or "" when there is none.
     */
    public static String keyName(URI uri) {
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
