/*
 * Uploads SDF batches to a CloudSearch domain's document endpoint. It extends FSDataSink and
 * overrides next() so that each stream handed out buffers a batch in memory. Nothing is sent while
 * bytes are written; when the stream is closed, the whole buffer is posted over HTTPS with
 * retries.
 */
package com.a9.cloudsearch.cs;

import com.a9.cloudsearch.exception.CSHttpResponseParseException;
import com.a9.cloudsearch.fs.FSDataSink;
import com.a9.cloudsearch.service.util.CSDataUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * CloudSearch domain data sink uses CSDataUploader to upload the data to domain
 * endpoint.
 * 
 */
public class CSDomainSink extends FSDataSink {
    private static Logger log = Logger.getLogger(CSDomainSink.class);
    private String endPoint;
    private String format;

    public CSDomainSink(CSDomainSinkConfig sConfig) throws TransformerConfigurationException,
            SAXException {
        super(sConfig);
        // The configured output location serves as the endpoint host name.
        endPoint = sConfig.getOutputLocation();
        format = sConfig.getOutputFormat().toString();
    }

    class CSDomainOutputStream extends OutputStream {
        /**
         * Passed to the uploader as its retry count and its base sleep value.
         */
        private static final int MAX_RETRIES = 4;
        private static final int BASE_SLEEP = 10;

        private ByteArrayOutputStream out;

        private String format;
        private String endPoint;

        public CSDomainOutputStream(String endPoint, String outputFormat) {
            format = outputFormat;
            out = new ByteArrayOutputStream();
            this.endPoint = endPoint;
        }

        @Override
        public void write(final int b) throws IOException {
            out.write(b);
        }

        @Override
        public void close() throws IOException {
            out.close();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every
            // byte written.
            final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

            log.debug("Doc service endpoint: " + endPoint);
            // The host comes from the sink config, and the path is the fixed batch documents path.
            String endpointUrl = "https://" + endPoint + "/2011-02-01/documents/batch";
            try {
                // Upload errors of these two kinds are logged and rethrown as I/O errors, so the
                // caller sees that the batch was not uploaded.
                CSDataUploader.sendWithRetry(endpointUrl, in, format, MAX_RETRIES, BASE_SLEEP);
            } catch (InterruptedException e) {
                log.warn("Interrupted while sleeping for retry", e);
                // Restores the interrupt flag that the interrupted sleep cleared, so code further
                // up can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Upload to " + endpointUrl + " interrupted", e);
            } catch (CSHttpResponseParseException e) {
                log.error(e.getMessage(), e);
                throw new IOException(e.getMessage(), e);
            }
        }

    }

    @Override
    public OutputStream next() {
        return new CSDomainOutputStream(endPoint, format);
    }
}
