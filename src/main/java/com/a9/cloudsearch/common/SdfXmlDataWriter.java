/*
 * Serializes SDF documents as one XML "batch" element, streamed to a caller's output stream
 * through a SAX transformer handler. The constructor opens the document and the root element, and
 * each write appends one document's SAX events inside that root. close must be called last: it
 * ends the root, finishes the document and closes the stream. A byte-counting wrapper sits between
 * the serializer and the stream, so callers can ask how much has been emitted so far.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.log4j.Logger;

/**
 * XML implementation of SdfDataWriter, uses XMLTransformerHandler to write
 * to the specified outputstream.
 */
public class SdfXmlDataWriter implements SdfDataWriter {
    /**
     * Constant, so the constructor always switches on indentation.
     */
    private static final SdfConstants.PrettyPrintingLevel level = SdfConstants.PrettyPrintingLevel.printPretty;
    private TransformerHandler transformerHandler;
    private CountingOutputStream countStream;

    private static final Logger log = Logger.getLogger(SdfXmlDataWriter.class);

    public SdfXmlDataWriter(OutputStream stream) throws CSImportConnectionException {
        countStream = new CountingOutputStream(stream);
        StreamResult result = new StreamResult(countStream);

        // The default factory is cast to its SAX variant because only that variant creates a
        // TransformerHandler that accepts SAX events directly.
        SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
        try {
            transformerHandler = tf.newTransformerHandler();
            Transformer serializer = transformerHandler.getTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (level == SdfConstants.PrettyPrintingLevel.printPretty)
            {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            transformerHandler.setResult(result);
            transformerHandler.startDocument();
            transformerHandler.startElement("", "", "batch", null);
        } catch (Exception e) {
            // Any failure while configuring the serializer or opening the root is logged and
            // wrapped, so construction itself fails with CSImportConnectionException.
            log.error("Error creating xml stream", e);
            throw new CSImportConnectionException(e);
        } 
    }

    /**
     * Bytes that have reached the counting wrapper so far, including the prolog and opening batch
     * tag.
     */
    public long getSize() {
        return countStream.getByteCount();
    }

    public void write(SdfDocument doc) throws CSImportConnectionException {
        try {
            // The document pushes its own events into the shared handler, inside the still-open
            // batch element.
            doc.toXmlStream(transformerHandler);
        } catch (Exception e) {
            log.error("Error writing XML to output stream", e);
            throw new CSImportConnectionException(e);    
        }
    }

    /*
     * This method needs to be called at the end, to write the ending tag &
     * document.
     */
    public void close()  throws CSImportConnectionException {
        try {
            transformerHandler.endElement("", "", "batch");
            transformerHandler.endDocument();
            // Closing the counting wrapper also closes the stream that was passed to the
            // constructor.
            countStream.close();    
        } catch (Exception e) {
            log.error("Error closing output stream", e);
            throw new CSImportConnectionException(e);    
        }        
    }

}
