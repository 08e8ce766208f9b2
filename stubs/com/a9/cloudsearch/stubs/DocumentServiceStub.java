/*
 * STAND-IN, not the real service: a small local replacement for a search domain's document
 * endpoint (POST /2011-02-01/documents/batch over HTTPS), for the tests and for runs by hand. It
 * parses each SDF batch itself (JSON with Jackson 1, XML with the JDK's DOM parser), keeps the
 * documents it received (an add stores the id with its fields, a delete removes the id) and
 * answers as the service does. It serves a self-signed certificate for localhost from
 * stubs/localhost.p12 (password "changeit").
 */
package com.a9.cloudsearch.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentServiceStub {
    private static final String PATH = "/2011-02-01/documents/batch";
    private static final String VALID_ID = "[a-z0-9_]+";

    private final HttpsServer server;
    private final Map<String, Map<String, List<String>>> documents =
            new HashMap<String, Map<String, List<String>>>();
    private int batches;

    /** One add or delete of a batch. */
    private static class Operation {
        boolean add;
        String id;
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
    }

    public DocumentServiceStub(int port, String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, Map<String, List<String>>> getDocuments() {
        return new HashMap<String, Map<String, List<String>>>(documents);
    }

    public synchronized int getBatches() {
        return batches;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode answer = JsonNodeFactory.instance.objectNode();
        int code = 200;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IllegalArgumentException("Only POST is accepted");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            List<Operation> operations = type.startsWith("application/json") ? parseJson(body)
                    : type.startsWith("application/xml") ? parseXml(body) : null;
            if (operations == null) {
                throw new IllegalArgumentException("Unsupported content type " + type);
            }
            int adds = apply(operations);
            answer.put("status", "success");
            answer.put("adds", adds);
            answer.put("deletes", operations.size() - adds);
        } catch (Exception e) {
            code = 400;
            answer.put("status", "error");
            answer.put("adds", 0);
            answer.put("deletes", 0);
            answer.putArray("errors").addObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized int apply(List<Operation> operations) {
        int adds = 0;
        for (Operation operation : operations) {
            if (operation.add) {
                documents.put(operation.id, operation.fields);
                adds++;
            } else {
                documents.remove(operation.id);
            }
        }
        batches++;
        return adds;
    }

    private static Operation operation(String type, String id, String version) {
        Operation operation = new Operation();
        if (!"add".equals(type) && !"delete".equals(type)) {
            throw new IllegalArgumentException("Unknown operation type '" + type + "'");
        }
        if (id == null || !id.matches(VALID_ID)) {
            throw new IllegalArgumentException("Invalid document id '" + id
                    + "': use only lowercase letters, digits and _");
        }
        // Here the version is only checked to be a number and is otherwise ignored, so operations
        // take effect in the order received, whereas the service uses the version to decide which
        // update of a document is the latest.
        Long.parseLong(String.valueOf(version));
        operation.add = type.equals("add");
        operation.id = id;
        return operation;
    }

    private static void addValue(Operation operation, String name, String value) {
        operation.fields.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
    }

    private static List<Operation> parseJson(byte[] body) throws IOException {
        JsonNode batch = new ObjectMapper().readTree(new ByteArrayInputStream(body));
        if (batch == null || !batch.isArray()) {
            throw new IllegalArgumentException("A JSON batch must be an array");
        }
        List<Operation> operations = new ArrayList<Operation>();
        for (JsonNode doc : batch) {
            Operation operation = operation(doc.path("type").getTextValue(),
                    doc.path("id").getTextValue(), doc.path("version").asText());
            Iterator<Map.Entry<String, JsonNode>> fields = doc.path("fields").getFields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                for (JsonNode value : field.getValue().isArray() ? field.getValue() : List.of(field.getValue())) {
                    addValue(operation, field.getKey(), value.asText());
                }
            }
            operations.add(operation);
        }
        return operations;
    }

    private static List<Operation> parseXml(byte[] body) throws Exception {
        Element batch = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        if (!batch.getTagName().equals("batch")) {
            throw new IllegalArgumentException("An XML batch must have a batch root element");
        }
        List<Operation> operations = new ArrayList<Operation>();
        for (Node node = batch.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element doc = (Element) node;
                Operation operation = operation(doc.getTagName(), doc.getAttribute("id"),
                        doc.getAttribute("version"));
                NodeList fields = doc.getElementsByTagName("field");
                for (int i = 0; i < fields.getLength(); i++) {
                    Element field = (Element) fields.item(i);
                    addValue(operation, field.getAttribute("name"), field.getTextContent());
                }
                operations.add(operation);
            }
        }
        return operations;
    }

    /**
     * Runs the stand-in by hand: DocumentServiceStub [PORT [KEYSTORE]], by default port 8443 and
     * stubs/localhost.p12.
     */
    public static void main(String[] args) throws Exception {
        DocumentServiceStub stub = new DocumentServiceStub(
                args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "stubs/localhost.p12");
        System.out.println("Document endpoint stand-in at https://localhost:" + stub.getPort() + PATH);
    }
}
