package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an SDF batch from a stream and hands each document to the handler as soon as it is
 * complete.
 */
public abstract class SdfParser {
    protected InputStream in;
    /**
     * Must be set through withDocumentHandler before parse is called.
     */
    protected SdfDocumentHandler handler;

    protected SdfParser(InputStream in) {
        this.in = in;
    }

    public SdfParser withDocumentHandler(SdfDocumentHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Closes the stream when done. Documents before a syntax error have already been handed on.
     */
    public abstract void parse() throws CSSdfParseException, IOException;

    /**
     * Sets the header of a parsed document; type, id and version must be present and valid.
     */
    protected static SdfDocument withHeader(SdfDocument doc, String type, String id,
            String version, String language) throws CSSdfParseException {
        // A missing value is refused before type and version are parsed, so the later message can
        // name the id.
        if (type == null || id == null || version == null) {
            throw new CSSdfParseException("SDF document without type, id or version");
        }
        // NumberFormatException is an IllegalArgumentException, so one catch covers a bad type
        // such as "Add" and a version such as "1.5".
        try {
            doc.setDocType(SdfConstants.DocType.valueOf(type));
            doc.setVersion(Integer.parseInt(version));
        } catch (IllegalArgumentException e) {
            throw new CSSdfParseException("Bad type '" + type + "' or version '" + version
                    + "' in SDF document " + id, e);
        }
        // language may be null; both writers then leave lang out.
        doc.setDocId(id);
        doc.setLanguage(language);
        return doc;
    }
}
