/*
 * Holds one record's field name/value pairs in a map, together with the source metadata and SDF
 * header that identify it. Adding a key that is already present replaces its value.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.HashMap;
import java.util.Map;

public class DefaultIndexRecord implements IndexableRecord {
    Map<String, String> fields = new HashMap<String, String>();
    private SourceDocumentMetadata sourceMeta;
    private SdfHeader sdfHeader;

	public DefaultIndexRecord(SourceDocumentMetadata meta, SdfHeader header) {
		this.sourceMeta = meta;
		this.sdfHeader = header;
	}

	public DefaultIndexRecord(SourceDocumentMetadata sourceMeta) {
		// Without an explicit header, the doc id is the source id, with the default language and
		// version; sourceMeta must be non-null here.
		this(sourceMeta, new SdfHeader(sourceMeta.getId(),
				CSImportConstants.DEFAULT_SDF_LANGUAGE, CSImportConstants.DEFAULT_SDF_VERSION));
	}

	@Override
	public Map<String, String> getIndexableFields() {
		return this.fields;
	}

	@Override
	public SdfHeader getSdfheader() {
		return sdfHeader;
	}

	@Override
	public SourceDocumentMetadata getSourceMetadata() {
		return sourceMeta;
	}

    public void add(String key, String value) {
        this.fields.put(key,value);
    }

    /**
     * Replaces the whole map, so later add calls write into the map passed in.
     */
    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

	public void setSourceMeta(SourceDocumentMetadata sourceMeta) {
		this.sourceMeta = sourceMeta;
	}

	public void setSdfHeader(SdfHeader sdfHeader) {
		this.sdfHeader = sdfHeader;
	}
}
