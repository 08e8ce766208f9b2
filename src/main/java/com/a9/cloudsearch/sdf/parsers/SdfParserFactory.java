package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class SdfParserFactory {

    private SdfParserFactory() {
    }

    /**
     * Chooses the parser by the first non-blank character: '[' for JSON SDF, '<' for XML SDF.
     * Anything else is not SDF; the stream is then closed.
     */
    public static SdfParser createSdfReader(InputStream in) throws CSSdfParseException,
            IOException {
        // A pushback of one byte lets the chosen parser still see the first non-blank character.
        PushbackInputStream stream = new PushbackInputStream(in);
        int first = stream.read();
        // Leading blanks are consumed and not restored; an empty stream gives -1 and is refused.
        while (first != -1 && Character.isWhitespace(first)) {
            first = stream.read();
        }
        if (first == '[' || first == '<') {
            stream.unread(first);
            return first == '[' ? new SdfJsonParser(stream) : new SdfXmlParser(stream);
        }
        stream.close();
        throw new CSSdfParseException("The input is neither JSON nor XML SDF");
    }
}
