/*
 * Holds one SDF operation in memory and serializes it either through a Jackson JsonGenerator or as
 * SAX events into a TransformerHandler. Setters fill the header and addField collects values in
 * insertion order, and both writers walk that same field map. Each writer emits only this one
 * document, so the caller owns the surrounding array or batch element. docType must be set before
 * writing, since both writers call name() on it.
 */
package com.a9.cloudsearch.sdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.codehaus.jackson.JsonGenerator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One add or delete operation of an SDF batch. A field name added more than once holds several
 * values (a multi-valued field).
 */
public class SdfDocument {
    private String docId;
    private SdfConstants.DocType docType;
    private String language;
    private int version;
    /**
     * Insertion-ordered, so both writers emit fields in the order they were first added; each list
     * holds at least one value, because addField creates it and adds to it in the same call.
     */
    private Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocType(SdfConstants.DocType docType) {
        this.docType = docType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * A repeated name appends rather than replaces: addField("tag", "a") then addField("tag", "b")
     * gives tag -> [a, b].
     */
    public void addField(String name, String value) {
        List<String> values = fields.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            fields.put(name, values);
        }
        values.add(value);
    }

    private boolean isAdd() {
        return docType == SdfConstants.DocType.add;
    }

    /**
     * Writes the document as one JSON object; a delete has only its type, id and version.
     */
    public void toJsonGenerator(JsonGenerator generator) throws IOException {
        generator.writeStartObject();
        generator.writeStringField("type", docType.name());
        generator.writeStringField("id", docId);
        // The version is written as a JSON number, while SdfJsonParser reads it back as text and
        // withHeader parses that text into an int.
        generator.writeNumberField("version", version);
        if (isAdd()) {
            // A null language is left out rather than written as a null value.
            if (language != null) {
                generator.writeStringField("lang", language);
            }
            generator.writeObjectFieldStart("fields");
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                generator.writeFieldName(field.getKey());
                // One value is written bare and several are written as an array, e.g. "title":"t"
                // but "tag":["a","b"]; SdfJsonParser accepts both shapes.
                if (field.getValue().size() == 1) {
                    generator.writeString(field.getValue().get(0));
                } else {
                    generator.writeStartArray();
                    for (String value : field.getValue()) {
                        generator.writeString(value);
                    }
                    generator.writeEndArray();
                }
            }
            generator.writeEndObject();
        }
        generator.writeEndObject();
    }

    /**
     * Emits the document as an add element with one field element a value, or an empty delete
     * element.
     */
    public void toXmlStream(TransformerHandler handler) throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", "", "id", "CDATA", docId);
        attributes.addAttribute("", "", "version", "CDATA", String.valueOf(version));
        // lang goes only on add elements, matching the JSON form, where a delete carries only
        // type, id and version.
        if (isAdd() && language != null) {
            attributes.addAttribute("", "", "lang", "CDATA", language);
        }
        handler.startElement("", "", docType.name(), attributes);
        if (isAdd()) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                // Each value of a multi-valued field becomes its own field element with the same
                // name attribute, which SdfXmlParser reads back as repeated addField calls.
                for (String value : field.getValue()) {
                    AttributesImpl name = new AttributesImpl();
                    name.addAttribute("", "", "name", "CDATA", field.getKey());
                    handler.startElement("", "", "field", name);
                    handler.characters(value.toCharArray(), 0, value.length());
                    handler.endElement("", "", "field");
                }
            }
        }
        handler.endElement("", "", docType.name());
    }
}
