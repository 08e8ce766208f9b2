/*
 * Sends one SDF batch over HTTP and interprets the JSON answer. sendWithRetry buffers the whole
 * batch once so every attempt can resend the same bytes, retries only transport failures and 5xx
 * statuses, and passes any other answer to checkAnswer. checkAnswer takes status, adds, deletes
 * and every message value out of the answer, and fails when the answer is not a JSON object, has
 * no status or reports an error.
 */
package com.a9.cloudsearch.service.util;

import com.a9.cloudsearch.exception.CSHttpResponseParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Posts SDF batches to a search domain's document endpoint.
 */
public class CSDataUploader {
    private static final Logger log = Logger.getLogger(CSDataUploader.class);

    private CSDataUploader() {
    }

    /**
     * Posts the batch, format "json" or "xml". A 5xx answer or an I/O failure is tried again, up
     * to maxRetries tries in all, sleeping baseSleep^try ms in between; an answer with an error
     * status, or a 4xx one, fails at once with the service's messages.
     */
    public static void sendWithRetry(String url, InputStream batch, String format, int maxRetries,
            int baseSleep) throws IOException, InterruptedException, CSHttpResponseParseException {
        // Read fully up front because the stream can be read only once, while each retry must post
        // the same body again.
        byte[] body = IOUtils.toByteArray(batch);
        IOException failure = null;
        // With maxRetries of 0 or less no request is made, and the final IOException has a null
        // cause.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code;
            String answer;
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/" + format);
                // Fixed-length mode sends a Content-Length header and stops the connection from
                // buffering the body itself.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                code = connection.getResponseCode();
                // Turning a 5xx status into an IOException sends it down the same retry path as a
                // broken connection.
                if (code >= 500) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                // For 4xx the body comes from the error stream, which may be null and is then read
                // as an empty answer.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                answer = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            } catch (IOException e) {
                failure = e;
                if (attempt < maxRetries) {
                    log.info("Upload to " + url + " failed (" + e.getMessage() + "), retrying");
                    // The sleep grows as a power of baseSleep: with baseSleep 10 it is 10 ms after
                    // try 1 and 100 ms after try 2, and no sleep follows the last try.
                    Thread.sleep((long) Math.pow(baseSleep, attempt));
                }
                continue;
            }
            // Reached only when a non-5xx answer was read; whether it succeeds or throws, the loop
            // ends without another try.
            checkAnswer(url, code, answer);
            return;
        }
        // The last failure is kept as the cause.
        throw new IOException("Upload to " + url + " failed after " + maxRetries + " tries", failure);
    }

    private static void checkAnswer(String url, int code, String answer) throws IOException,
            CSHttpResponseParseException {
        String status = null;
        String adds = null;
        String deletes = null;
        StringBuilder messages = new StringBuilder();
        try {
            // An empty answer fails the START_OBJECT check below.
            JsonParser parser = new JsonFactory().createJsonParser(answer);
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new CSHttpResponseParseException("Unexpected answer from " + url + ": " + answer);
            }
            // Every token is visited, so a field name at any depth counts; each message inside an
            // errors array is collected this way.
            while (parser.nextToken() != null) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    if (name.equals("status")) {
                        status = parser.getText();
                    } else if (name.equals("adds")) {
                        adds = parser.getText();
                    } else if (name.equals("deletes")) {
                        deletes = parser.getText();
                    } else if (name.equals("message")) {
                        // Messages are joined with "; ", so two errors a and b give "a; b".
                        messages.append(messages.length() > 0 ? "; " : "").append(parser.getText());
                    }
                }
            }
        } catch (JsonParseException e) {
            throw new CSHttpResponseParseException("Unexpected answer from " + url + ": " + answer, e);
        }
        if (status == null) {
            throw new CSHttpResponseParseException("No status in the answer from " + url + ": " + answer);
        }
        // An HTTP error status fails even when the answer claims success, and a 2xx answer fails
        // unless its status is "success".
        if (code >= 400 || !status.equals("success")) {
            throw new IOException("Upload to " + url + " failed (HTTP " + code + ", status " + status
                    + "): " + messages);
        }
        // adds and deletes stay null in this log line when the answer leaves them out.
        log.info("Uploaded to " + url + ": " + adds + " adds, " + deletes + " deletes");
    }
}
