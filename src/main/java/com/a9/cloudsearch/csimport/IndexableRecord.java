package com.a9.cloudsearch.csimport;

import java.util.Map;

/**
 * An interface representing a record that can be indexed.  
 * Contains a source metadata and 
 * indexable fields extracted from it.
 * 
 */
public interface IndexableRecord {

	/**
	 * Returns the source document metadata associated with this record.
	 * @return
	 */
	SourceDocumentMetadata getSourceMetadata();
    
    /**
     * Returns the indexable fields associated with this record
     * @return
     */
    Map<String, String> getIndexableFields();
    
    /**
     * Returns the Sdf Header for this record
     * @return
     */
    SdfHeader getSdfheader();      
}
