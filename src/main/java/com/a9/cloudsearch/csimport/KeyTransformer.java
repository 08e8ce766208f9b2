package com.a9.cloudsearch.csimport;

/**
 * Key transformer maps path to some desired key 
 *
 */
public interface KeyTransformer {
	
	/**
	 * Transforms an input element into a key
	 * 
	 * @param parentXPath parent xpath, eg: //foo/bar/baz, could be null
	 * @param elementName eg: foo
	 * @param elementText eg: attribute-name1, element-map-key
	 * @return transformed key, eg: ${parentXPath}json/foo/element-map-key/attribute-name1 1.0
	 */
	public String transform(String parentXPath, String elementName, Object elementText, IndexableRecord record);

}
