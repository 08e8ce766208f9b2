/*
 * Streams a JSON SDF batch with a Jackson token parser, building one SdfDocument for each array
 * element and passing it to the handler set through withDocumentHandler before reading the next
 * one. readDocument puts scalar header keys into a map and field values straight into the
 * document, and withHeader then checks and applies the header.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parses a JSON SDF batch: an array of {"type", "id", "version", "lang", "fields"} objects.
 */
public class SdfJsonParser extends SdfParser {

    public SdfJsonParser(InputStream in) {
        super(in);
    }

    @Override
    public void parse() throws CSSdfParseException, IOException {
        JsonParser parser = new JsonFactory().createJsonParser(in);
        try {
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new CSSdfParseException("JSON SDF must be an array of documents");
            }
            // The loop stops at the first token that is not an object start; in a well-formed
            // batch that token is END_ARRAY, and anything else, such as a bare number, is reported
            // with its location.
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                handler.add(readDocument(parser));
            }
            if (parser.getCurrentToken() != JsonToken.END_ARRAY) {
                throw new CSSdfParseException("Expected an SDF document at "
                        + parser.getCurrentLocation());
            }
        } catch (JsonParseException e) {
            // Jackson syntax errors become CSSdfParseException, while other I/O errors leave the
            // method as IOException.
            throw new CSSdfParseException(e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    private SdfDocument readDocument(JsonParser parser) throws IOException, CSSdfParseException {
        SdfDocument doc = new SdfDocument();
        Map<String, String> header = new HashMap<String, String>();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            // fields is read only when its value is an object; a scalar "fields" value falls
            // through and is stored as a header entry, which withHeader never reads.
            if (name.equals("fields") && token == JsonToken.START_OBJECT) {
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String field = parser.getCurrentName();
                    // An array value adds one entry per element, so "tag":["a","b"] gives two
                    // values under tag.
                    if (parser.nextToken() == JsonToken.START_ARRAY) {
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            doc.addField(field, parser.getText());
                        }
                    } else {
                        doc.addField(field, parser.getText());
                    }
                }
            } else if (token.isScalarValue()) {
                // Numbers are kept as their text, so "version":3 and "version":"3" both reach
                // withHeader as "3".
                header.put(name, parser.getText());
            } else {
                // Unknown objects or arrays inside a document are skipped as a whole.
                parser.skipChildren();
            }
        }
        // A missing type, id or version makes withHeader throw, which ends the batch; earlier
        // documents have already gone to the handler.
        return withHeader(doc, header.get("type"), header.get("id"), header.get("version"),
                header.get("lang"));
    }
}
