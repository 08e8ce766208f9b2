package com.a9.cloudsearch.csimport;

/**
 * A transformer to clean up the indexable record. Could be field based
 * transformer, for example for field normalization or a top level record
 * transformer for converting to SDF. Each implementation will do a
 * single role of work.
 * 
 */
public interface RecordTransformer {

    /**
     * May return a new record instead of modifying the given one, so callers must use the returned
     * value.
     */
    public IndexableRecord transform(IndexableRecord record) throws BadSDFFieldException,
            CSImportParseException;
}
