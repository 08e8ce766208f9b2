/*
 * Converts one indexable record into an SDF add document. The doc id, language and version are
 * taken from the record's SDF header, and each indexable field is copied over under its own name.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfGenerator;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.util.Map;

public class CSSdfGenerator implements SdfGenerator {

	public SdfDocument generateSdf(IndexableRecord rec) {
		SdfDocument sdf = new SdfDocument();
		SdfHeader header = rec.getSdfheader();
		sdf.setDocId(header.getDocId());
		// Set unconditionally, so this generator produces add documents only.
		sdf.setDocType(SdfConstants.DocType.add);
		sdf.setLanguage(header.getLanguage());
		sdf.setVersion(header.getVersion());
		
		for (Map.Entry<String, String> field:rec.getIndexableFields().entrySet()) {
			sdf.addField(field.getKey(), field.getValue());
		}
		return sdf;
	}

}
