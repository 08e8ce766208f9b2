/*
 * Checks how StandardRecordTransformer rewrites the field names, docids and versions of a single
 * record. Each case builds a record with a fixed header (language en, version 1), sets its fields
 * and transforms it through a pipeline built around one shared source config. Settings changed on
 * that source therefore affect every later transform in the same test.
 */
package com.a9.cloudsearch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.CSTransformerConfig;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceDocument;
import com.a9.cloudsearch.fs.FSSourceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class StandardRecordTransformerTest {
    /**
     * Has no locations; it supplies record metadata and carries the docid prefix and version that
     * the last test sets.
     */
    private final FSSourceConfig source = new FSSourceConfig(new String[0]);
    private final StandardRecordTransformer transformer = new StandardRecordTransformer(
            new DefaultPipelineConfig(source, new CSTransformerConfig(false), new FSSinkConfig("out")));

    private IndexableRecord transform(String docId, Map<String, String> fields) throws Exception {
        // Every record starts with the docid as given, language "en" and version 1, which the
        // assertions compare against.
        DefaultIndexRecord record = new DefaultIndexRecord(
                new FSSourceDocument("x", source).getSourceMetadata(), new SdfHeader(docId, "en", 1));
        record.setFields(fields);
        return transformer.transform(record);
    }

    private Set<String> names(String... keys) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String key : keys) {
            fields.put(key, "v");
        }
        // Every key gets the value "v", and only the resulting key set is compared.
        return transform("id", fields).getIndexableFields().keySet();
    }

    private String docId(String id) throws Exception {
        return transform(id, new HashMap<String, String>()).getSdfheader().getDocId();
    }

    @Test
    public void fieldNamesAreNormalized() throws Exception {
        assertEquals(Set.of("content_type"), names("Content-Type"));
        assertEquals(Set.of("f_1st"), names("1st"));
        assertEquals(Set.of("f__x"), names("_x"));
        // A-B and a.b both normalize to a_b, so one of them gets the numeric suffix and becomes
        // a_b1.
        assertEquals(Set.of("a_b", "a_b1"), names("A-B", "a.b"));

        String longName = "n".repeat(70);
        // A 70-character name is cut to 32 characters plus the 32-character MD5 hex of the full
        // name, 64 in all.
        String capped = "n".repeat(32) + DigestUtils.md5Hex(longName);
        assertEquals(Set.of(capped), names(longName));
        assertEquals(64, capped.length());
    }

    @Test
    public void atMost200FieldsAreKept() throws Exception {
        String[] keys = new String[250];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "f" + i;
        }
        // 250 fields are reduced to 200; which 200 remain is not asserted.
        assertEquals(200, names(keys).size());
    }

    @Test
    public void docIdsAreNormalized() throws Exception {
        // Lower-casing and replacing other characters gives my_doc_1; "-x" becomes "_x" and then
        // gets the d_ prefix, while an id starting with a digit stays as it is.
        assertEquals("my_doc_1", docId("My Doc-1"));
        assertEquals("d__x", docId("-x"));
        assertEquals("7up", docId("7up"));

        String longId = "x".repeat(200);
        String capped = docId(longId);
        assertEquals(128, capped.length());
        // A 200-character id becomes 96 characters plus the 32-character MD5 hex of the full id,
        // 128 in all.
        assertEquals("x".repeat(96) + DigestUtils.md5Hex(longId), capped);

        // A blank and a null docid must both raise CSImportParseException with a message
        // mentioning Docid.
        for (String missing : new String[] {" ", null}) {
            try {
                docId(missing);
                fail("an empty or missing docid must be refused");
            } catch (CSImportParseException e) {
                assertTrue(e.getMessage().contains("Docid"));
            }
        }
    }

    @Test
    public void docIdAndVersionFieldsMoveIntoTheHeader() throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        // DocId and Version fields override the header, "Row 9" normalizes to row_9, and only
        // title is left to be indexed.
        fields.put("DocId", "Row 9");
        fields.put("Version", "5");
        fields.put("title", "t");
        IndexableRecord record = transform("source", fields);
        assertEquals("row_9", record.getSdfheader().getDocId());
        assertEquals(5, record.getSdfheader().getVersion());
        assertEquals(Set.of("title"), record.getIndexableFields().keySet());

        fields.put("version", "not a number");
        fields.remove("Version");
        // A version field that is not a number leaves the header version at 1 instead of failing
        // the transform.
        assertEquals(1, transform("source", fields).getSdfheader().getVersion());

        // The prefix p- is normalized together with the id, so Row gives p_row, and the source
        // version 9 replaces the header's 1.
        source.setDocidPrefix("p-");
        source.setVersion(9L);
        record = transform("Row", new HashMap<String, String>());
        assertEquals("p_row", record.getSdfheader().getDocId());
        assertEquals(9, record.getSdfheader().getVersion());
        assertFalse(record.getIndexableFields().containsKey("version"));
    }
}
