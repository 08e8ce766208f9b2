/*
 * Holds the header values of one document as plain state: the docid and version can be replaced
 * after construction, while the language is fixed by the constructor, since it has a getter but no
 * setter.
 */
package com.a9.cloudsearch.csimport;

/**
 * The id, language and version that an SDF document is written with.
 */
public class SdfHeader {
    private String docId;
    private String language;
    private int version;

    public SdfHeader(String docId, String language, int version) {
        this.docId = docId;
        this.language = language;
        this.version = version;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getLanguage() {
        return language;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
