/*
 * Parses an XML SDF batch with a SAX parser and an inner handler that tracks its position: outside
 * the batch, inside it, inside a document or inside a field. Each add or delete element becomes an
 * SdfDocument, field text is gathered across characters callbacks, and the document goes to the
 * outer handler when its element closes. Header errors are wrapped in SAXException to get out of
 * the SAX callback, and parse unwraps them again.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML SDF batch: a batch element holding add elements with field children, and delete
 * elements.
 */
public class SdfXmlParser extends SdfParser {

    public SdfXmlParser(InputStream in) {
        super(in);
    }

    @Override
    public void parse() throws CSSdfParseException, IOException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new BatchHandler());
        } catch (SAXException e) {
            // Unwraps the CSSdfParseException thrown from startElement, so callers see the header
            // message and not a SAX wrapper.
            if (e.getException() instanceof CSSdfParseException) {
                throw (CSSdfParseException) e.getException();
            }
            throw new CSSdfParseException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new CSSdfParseException(e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private class BatchHandler extends DefaultHandler {
        private boolean inBatch;
        /**
         * Non-null only between the start and end of an add or delete element.
         */
        private SdfDocument doc;
        /**
         * Non-null only inside a field element; it also decides which text characters collects.
         */
        private String fieldName;
        private StringBuilder value = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            // Only one batch element is allowed: a second batch start, a document outside the
            // batch, a nested document, a nested field or a field outside a document all reach the
            // error branch.
            if (!inBatch && qName.equals("batch")) {
                inBatch = true;
            } else if (inBatch && doc == null && (qName.equals("add") || qName.equals("delete"))) {
                try {
                    // The element name is passed as the type, so DocType.valueOf maps "add" and
                    // "delete" directly.
                    doc = withHeader(new SdfDocument(), qName, atts.getValue("id"),
                            atts.getValue("version"), atts.getValue("lang"));
                } catch (CSSdfParseException e) {
                    throw new SAXException(e);
                }
            } else if (doc != null && fieldName == null && qName.equals("field")
                    && atts.getValue("name") != null) {
                // A field without a name attribute is rejected by the else branch below.
                fieldName = atts.getValue("name");
                // Cleared because one builder is reused for every field.
                value.setLength(0);
            } else {
                throw new SAXException("Unexpected element '" + qName + "' in SDF");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside a field, such as indentation between elements, is dropped.
            if (fieldName != null) {
                value.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("field")) {
                // startElement has already rejected misplaced elements, so at a field end both a
                // document and a field name are set.
                doc.addField(fieldName, value.toString());
                fieldName = null;
            } else if (!qName.equals("batch")) {
                // Any other end tag here can only be add or delete, so it completes the current
                // document.
                handler.add(doc);
                doc = null;
            }
        }
    }
}
