/*
 * Rewrites one field value, given the field name, content type and record.
 */
package com.a9.cloudsearch.csimport;

public interface ValueTransformer {
    String transform(String fieldName, String fieldValue, String contentType, IndexableRecord record);
}
