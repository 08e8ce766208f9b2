/*
 * Runs imports against a local document service stub and a plain HTTP server to check domain
 * uploads end to end. Each test gets a fresh stub on a free port and five small text files, and
 * the stub records every document and batch it receives. The tests cover JSON and XML batches, a
 * batch the service refuses, an upload interrupted while connecting, and the uploader's retry
 * rules.
 */
package com.a9.cloudsearch.cs;

import static com.a9.cloudsearch.ImportSupport.docId;
import static com.a9.cloudsearch.ImportSupport.importData;
import static com.a9.cloudsearch.ImportSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.service.util.CSDataUploader;
import com.a9.cloudsearch.stubs.DocumentServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DomainUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DocumentServiceStub service;
    private List<File> files = new ArrayList<File>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the stub pick a free port; the stub.keystore system property can override
        // the keystore path.
        service = new DocumentServiceStub(0, System.getProperty("stub.keystore", "stubs/localhost.p12"));
        for (int i = 0; i < 5; i++) {
            files.add(write(tmp.getRoot(), "in/" + i + ".txt", "words " + i));
        }
    }

    @After
    public void stop() {
        service.stop();
    }

    private void upload(SdfConstants.SdfFormat format) throws Exception {
        importData(new FSSourceConfig(new String[] {new File(tmp.getRoot(), "in").getPath()}),
                new CSDomainSinkConfig("localhost:" + service.getPort(), 5, 2, format));
        Map<String, Map<String, List<String>>> docs = service.getDocuments();
        assertEquals(5, docs.size());
        // Five documents reach the stub in three batches, as the stub counts them.
        assertEquals(3, service.getBatches());
        // The stored content is trimmed before comparing, and the document is looked up under the
        // id ImportSupport.docId gives for the first file.
        assertEquals(Arrays.asList("words 0"), Arrays.asList(docs.get(docId(files.get(0))).get("content").get(0).trim()));
    }

    @Test
    public void uploadsJsonBatches() throws Exception {
        upload(SdfConstants.SdfFormat.JSON_FORMAT);
    }

    @Test
    public void uploadsXmlBatches() throws Exception {
        upload(SdfConstants.SdfFormat.XML_FORMAT);
    }

    @Test
    public void refusedBatchFailsTheImport() throws Exception {
        // The id contains a space, and the expected refusal quotes 'Bad Id' verbatim, so the id
        // must reach the service unchanged.
        File sdf = write(tmp.getRoot(), "bad/batch.json", "[{\"type\":\"add\",\"id\":\"Bad Id\",\"version\":1,\"fields\":{}}]");
        try {
            importData(new FSSourceConfig(new String[] {sdf.getPath()}), new CSDomainSinkConfig("localhost:" + service.getPort()));
            fail("expected the service's refusal");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid document id 'Bad Id'"));
        }
        // Nothing from the refused batch is stored.
        assertEquals(0, service.getDocuments().size());
    }

    @Test
    public void interruptedUploadFailsTheImport() throws Exception {
        // Captured so the endpoint thread can interrupt the thread running the import.
        Thread importer = Thread.currentThread();
        try (ServerSocket endpoint = new ServerSocket(0)) {
            // the endpoint interrupts the importer when the upload connects, then hangs up
            new Thread(() -> {
                try (Socket connection = endpoint.accept()) {
                    importer.interrupt();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            importData(new FSSourceConfig(new String[] {files.get(0).getPath()}),
                    new CSDomainSinkConfig("localhost:" + endpoint.getLocalPort()));
            fail("expected the interrupted upload to fail the import");
        } catch (IOException e) {
            // The import must report the interruption as an IOException whose message mentions it.
            assertTrue(e.getMessage(), e.getMessage().contains("interrupted"));
        } finally {
            // Thread.interrupted both checks and clears the flag, so the interrupt must still be
            // set, and it does not carry over into later tests.
            assertTrue("the interrupt is kept", Thread.interrupted());
        }
    }

    @Test
    public void uploaderRetriesServerErrorsOnly() throws Exception {
        // One status is used per request: 503 and 500 are retried before 200, then three 503s use
        // up three tries, then 400 fails on its first try.
        List<Integer> answers = new ArrayList<Integer>(Arrays.asList(503, 500, 200, 503, 503, 503, 400));
        List<String> bodies = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Removing from the list gives each request the next scripted status.
            int code = answers.remove(0);
            byte[] body = (code == 200 ? "{\"status\":\"success\",\"adds\":1,\"deletes\":0}"
                    : "{\"status\":\"error\",\"errors\":[{\"message\":\"no " + code + "\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/batch";
        try {
            // Four tries are allowed with baseSleep 10, so sleeps of 10 and 100 ms come before the
            // third request succeeds, each request carrying the same body.
            CSDataUploader.sendWithRetry(url, new ByteArrayInputStream("[1]".getBytes()), "json", 4, 10);
            assertEquals(Arrays.asList("[1]", "[1]", "[1]"), bodies);
            try {
                CSDataUploader.sendWithRetry(url, new ByteArrayInputStream("[]".getBytes()), "json", 3, 10);
                fail("expected to give up after 3 tries");
            } catch (IOException e) {
                // Three more requests, one per try, before the uploader gives up.
                assertEquals(6, bodies.size());
            }
            try {
                CSDataUploader.sendWithRetry(url, new ByteArrayInputStream("[]".getBytes()), "json", 3, 10);
                fail("expected the 400 to fail at once");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("no 400"));
                // A 4xx is not retried, so only one more request is made.
                assertEquals(7, bodies.size());
            }
        } finally {
            server.stop(0);
        }
    }
}
