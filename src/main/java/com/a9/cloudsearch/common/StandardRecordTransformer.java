/*
 * Rewrites a record's fields and header into a form accepted as SDF. Field names and the docid are
 * lowercased, limited to letters, digits and underscores, given a valid first character and capped
 * in length with an MD5 suffix; field names are also de-duplicated with numeric suffixes. Fields
 * named docid or version, in any case, go into the header instead of the field map. The source
 * config's docid prefix and version override are applied before the docid is normalized. The
 * result is a new record holding the input's metadata and header object, and a static set shared
 * by all instances limits rename logging to once per original name.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.BadSDFFieldException;
import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordTransformer;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Converts metadata fields into a valid field names and converts the docid to a
 * valid docid.
 * 
 */
public class StandardRecordTransformer implements RecordTransformer {
    private PipelineConfig config;

    private static final String INVALID_FIELD_START = "^[^a-z]";
    private static final String INVALID_FIELD_CHARS = "[^a-z0-9_]";
    private static final String INVALID_DOCID_START = "^[^a-z0-9]";
    private static final String INVALID_DOCID_CHARS = "[^a-z0-9_]";

    private static Logger log = Logger.getLogger(StandardRecordTransformer.class);
    public static final String SERVICE_NUMBER = "service-number";
    public static final String SERVICE_NUMBER_ESCAPED = "service_number";
    public static final String DOCID = "docid";
    public static final String VERSION = "version";

    public static final String FIELD_REPLACE_CHAR = "_";
    public static final String FIELD_STARTING_CHAR = "f_";
    private static final String DOCID_REPLACE_CHAR = "_";
    private static final String DOCID_STARTING_CHAR = "d_";

    /**
     * Static, so it persists across records and instances; it only suppresses repeated rename log
     * lines.
     */
    private static Set<String> alreadyConverted = new HashSet<String>();

    public StandardRecordTransformer(PipelineConfig pConfig) {
        config = pConfig;
    }

    public IndexableRecord transform(IndexableRecord record) throws BadSDFFieldException,
            CSImportParseException {
        // The input record's header object is changed in place and then attached to the new
        // record.
        SdfHeader newHeader = record.getSdfheader();
        HashMap<String, String> fields = new HashMap<String, String>();

        for (Map.Entry<String, String> pair : record.getIndexableFields().entrySet()) {
            // If several fields match docid ignoring case, the last one visited in the map's
            // iteration order wins.
            if (pair.getKey().equalsIgnoreCase(DOCID)) {
                log.info("Using field '" + pair.getKey() + "' as SDF docid");
                newHeader.setDocId(pair.getValue());
                continue;
            }
            if (pair.getKey().equalsIgnoreCase(VERSION)) {
                log.info("Using field '" + pair.getKey() + "' as version");
                try {
                    // A value such as "12" sets version 12; a non-numeric value leaves the
                    // header's version unchanged.
                    newHeader.setVersion(Integer.parseInt(pair.getValue()));
                } catch (NumberFormatException e) {
                    log.warn("Found bad version field, ignoring:" + pair.getValue());
                }
                continue;
            }
            // Normalized against names already collected, so for "A-B" and "a_b" the first becomes
            // "a_b" and the second becomes "a_b1".
            String normKey = normalizeFieldName(fields, pair.getKey());

            // Checked before the put, so once the map holds DEFAULT_MAX_FIELD_COUNT entries the
            // loop stops, and every remaining entry is dropped, including any later docid or
            // version field.
            if (fields.size() >= CSImportConstants.DEFAULT_MAX_FIELD_COUNT) {
                log.warn("Field count exceeded max limit of 200, ignoring extra fields.");
                break;
            }

            fields.put(normKey, pair.getValue());
        }

        // prepend the configured doc-id prefix and apply the configured version,
        // then normalize the docid (throws if it is missing)
        overrideHeaderIfSpecified(newHeader, config);
        // Runs after the prefix is prepended, so a prefix before an empty docid satisfies the
        // non-empty check and prefix characters are normalized too.
        normalizeDocid(newHeader);

        DefaultIndexRecord newRecord = new DefaultIndexRecord(record.getSourceMetadata());
        newRecord.setFields(fields);
        newRecord.setSdfHeader(newHeader);
        return newRecord;
    }

    private static void overrideHeaderIfSpecified(SdfHeader header, PipelineConfig config) {
        // prepend the docid prefix to a docid that is present
        if (header.getDocId() != null) {
            header.setDocId(config.getSourceConfig().getDocIdPrefix() + header.getDocId());
        }
        // A configured version replaces any version taken from the record's own fields.
        if (config.getSourceConfig().getVersion() != null) {
            header.setVersion(config.getSourceConfig().getVersion().intValue());
        }
    }

    private static void normalizeDocid(SdfHeader header) throws BadSDFFieldException,
            CSImportParseException {
        String value = header.getDocId();

        // A null or whitespace-only docid raises a parse exception, which fails this record's
        // source.
        if (value == null || value.trim().equalsIgnoreCase("")) {
            throw new CSImportParseException("Docid entry is not present for a record.");
        }

        String newValue = value.toLowerCase();
        // For example, "My Doc.1" becomes "my_doc_1".
        newValue = newValue.replaceAll(INVALID_DOCID_CHARS, DOCID_REPLACE_CHAR);

        Pattern pattern = Pattern.compile(INVALID_DOCID_START);
        // Only the first character is tested: "_abc" becomes "d__abc", while "9x" is kept because
        // a docid may start with a digit.
        Matcher matcher = pattern.matcher(newValue.substring(0, 1));
        if (matcher.matches()) {
            newValue = DOCID_STARTING_CHAR + newValue;
        }

        // Truncates to exactly the maximum: the 32-character MD5 hex of the full value replaces
        // everything after the first (max − 32) characters.
        if (newValue.length() > CSImportConstants.DEFAULT_MAX_DOCID_CHARS) {
            String md5 = DigestUtils.md5Hex(newValue);
            newValue = newValue
                    .substring(0, (int) CSImportConstants.DEFAULT_MAX_DOCID_CHARS
                            - md5.length())
                    + md5;
        }

        // The header is rewritten and the change logged only when normalization altered the value.
        if (!newValue.equals(value)) {
            log.info("Converted docid value '" + value + "' to '" + newValue + "'");
            header.setDocId(newValue);
        }

    }   

    /**
     * The caller's map is only read, to avoid names already taken; callers store the returned name
     * themselves.
     */
    public static String normalizeFieldName(HashMap<String, String> fields, String key)
            throws BadSDFFieldException {
        String tKey = key.toLowerCase();
        tKey = tKey.replaceAll(INVALID_FIELD_CHARS, FIELD_REPLACE_CHAR);
        // "service-number" has already become "service_number" by this point, so both it and a
        // literal "service_number" become "f_service_number".
        if (tKey.equals(SERVICE_NUMBER_ESCAPED)) {
            tKey = FIELD_STARTING_CHAR + SERVICE_NUMBER_ESCAPED;
        }
        // Field names must start with a letter, so "1st" becomes "f_1st" and "_x" becomes "f__x".
        Pattern p = Pattern.compile(INVALID_FIELD_START);
        Matcher m = p.matcher(tKey.substring(0, 1));
        if (m.matches()) {
            tKey = FIELD_STARTING_CHAR + tKey;
        }
        if (tKey.length() > CSImportConstants.DEFAULT_MAX_FIELD_NAME_CHARS) {
            String md5 = DigestUtils.md5Hex(tKey);
            int length = (int) CSImportConstants.DEFAULT_MAX_FIELD_NAME_CHARS - md5.length();
            tKey = tKey.substring(0, length) + md5;
        }
        String tmp = tKey;
        int append = 1;
        // The counter starts at 1 and is appended after the length cap has been applied.
        while (fields.get(tmp) != null) {
            tmp = tKey + (append++);
        }
        tKey = tmp;

        // Logged once per original key for the life of the class, because the set is never
        // cleared.
        if (!key.equals(tKey) && !alreadyConverted.contains(key)) {
            log.info("Converted field name '" + key + "' to '" + tKey + "'");
            alreadyConverted.add(key);
        }
        return tKey;
    }

}
