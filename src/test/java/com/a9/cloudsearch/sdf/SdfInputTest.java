/*
 * Checks how the importer treats input that is already SDF. JSON and XML batches given as source
 * files, including a JSON batch named .sdf, must reach the output batch unchanged. JSON and XML
 * that are not SDF become ordinary documents, and a batch broken part-way still yields its
 * complete documents along with a reported failure. The factory's reader must refuse nine
 * malformed inputs.
 */
package com.a9.cloudsearch.sdf;

import static com.a9.cloudsearch.ImportSupport.docId;
import static com.a9.cloudsearch.ImportSupport.importData;
import static com.a9.cloudsearch.ImportSupport.jsonBatch;
import static com.a9.cloudsearch.ImportSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.csimport.CSProcessSourceException;
import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.sdf.parsers.SdfParserFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdfInputTest {
    /**
     * One add with a multi-valued tags field and one delete. Output must equal this input, so ids
     * such as Doc-1 and Old One are not rewritten the way ids of ordinary documents are.
     */
    private static final String JSON_BATCH = "[{\"type\":\"add\",\"id\":\"Doc-1\",\"version\":3,\"lang\":\"en\","
            + "\"fields\":{\"title\":\"T\",\"tags\":[\"a\",\"b\"]}},"
            + "{\"type\":\"delete\",\"id\":\"Old One\",\"version\":4}]";
    /**
     * The same two operations in XML, with the multi-valued field written as repeated field
     * elements.
     */
    private static final String XML_BATCH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><batch>"
            + "<add id=\"Doc-1\" version=\"3\" lang=\"en\"><field name=\"title\">T</field>"
            + "<field name=\"tags\">a</field><field name=\"tags\">b</field></add>"
            + "<delete id=\"Old One\" version=\"4\"/></batch>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File in;
    private File out;

    @Before
    public void folders() throws Exception {
        in = tmp.newFolder("in");
        out = tmp.newFolder("out");
    }

    /**
     * Imports a single file with a cap of 100 per batch and returns 1.sdf, where the test expects
     * all of its documents.
     */
    private File importFile(File file, SdfConstants.SdfFormat format) throws Exception {
        importData(new FSSourceConfig(new String[] {file.getPath()}), new FSSinkConfig(out.getPath(), 5, 100, format));
        return new File(out, "1.sdf");
    }

    /**
     * Removes whitespace between tags and the XML declaration, so a batch written with different
     * indentation or a different declaration still compares equal: "<batch>\n  <add" becomes
     * "<batch><add".
     */
    private static String compact(String xml) {
        return xml.replaceAll(">\\s+<", "><").replaceAll("<\\?xml[^>]*>", "").trim();
    }

    @Test
    public void jsonSdfPassesThroughUnchanged() throws Exception {
        File batch = importFile(write(in, "batch.json", JSON_BATCH), SdfConstants.SdfFormat.JSON_FORMAT);
        ObjectMapper mapper = new ObjectMapper();
        // Compared as JSON trees, so key order and spacing may differ but no value may.
        assertEquals(mapper.readTree(JSON_BATCH), mapper.readTree(batch));
        File sdf = importFile(write(in, "batch.sdf", JSON_BATCH), SdfConstants.SdfFormat.JSON_FORMAT);
        assertEquals(mapper.readTree(JSON_BATCH), mapper.readTree(sdf));
    }

    @Test
    public void xmlSdfPassesThroughUnchanged() throws Exception {
        File batch = importFile(write(in, "batch.xml", XML_BATCH), SdfConstants.SdfFormat.XML_FORMAT);
        assertEquals(compact(XML_BATCH), compact(new String(Files.readAllBytes(batch.toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void jsonAndXmlThatAreNotSdfAreOrdinaryDocuments() throws Exception {
        // Valid JSON and XML without the SDF shape; each becomes one document whose content is its
        // text, which for the XML is just hi.
        File json = write(in, "note.json", "{\"title\":\"x\"}");
        File xml = write(in, "note.xml", "<note>hi</note>");
        importData(new FSSourceConfig(new String[] {in.getPath()}), new FSSinkConfig(out.getPath()));

        Map<String, JsonNode> docs = jsonBatch(new File(out, "1.sdf"));
        assertEquals(2, docs.size());
        assertEquals("{\"title\":\"x\"}", docs.get(docId(json)).get("fields").get("content").asText().trim());
        assertEquals("hi", docs.get(docId(xml)).get("fields").get("content").asText().trim());
    }

    @Test
    public void brokenSdfKeepsTheGoodDocumentsAndIsReported() throws Exception {
        // Two complete adds followed by a third that is cut off after id:. The second add has
        // empty fields, which still counts as a complete document.
        File broken = write(in, "broken.json", "[{\"type\":\"add\",\"id\":\"ok1\",\"version\":1,\"fields\":{\"a\":\"b\"}},"
                + "{\"type\":\"add\",\"id\":\"ok2\",\"version\":1,\"fields\":{}}, {\"type\":\"add\",\"id\":");
        try {
            importFile(broken, SdfConstants.SdfFormat.JSON_FORMAT);
            fail("expected CSProcessSourceException");
        } catch (CSProcessSourceException e) {
            // One failure for the file, with the invalid-syntax message, while ok1 and ok2, parsed
            // before the break, are still written in order below.
            assertEquals(1, e.getProcessFileFailuresCount());
            assertTrue(e.getMessage(), e.getMessage().contains("broken.json: Detected SDF input with invalid syntax"));
        }
        assertEquals(Arrays.asList("ok1", "ok2"), new ArrayList<String>(jsonBatch(new File(out, "1.sdf")).keySet()));
    }

    @Test
    public void invalidSdfIsRefused() throws Exception {
        List<String> refused = new ArrayList<String>();
        // Nine malformed inputs: plain text, an empty input, an object instead of an array, an add
        // with no version, the unknown type update, a string version with no fields, an XML add
        // with no id, an unknown element, and unterminated XML.
        for (String input : new String[] {"  title,x", "", "{\"type\":\"add\"}",
                "[{\"type\":\"add\",\"id\":\"a\",\"fields\":{}}]",
                "[{\"type\":\"update\",\"id\":\"a\",\"version\":1}]",
                "[{\"type\":\"add\",\"id\":\"a\",\"version\":\"one\"}]",
                "<batch><add version=\"1\"/></batch>", "<batch><other/></batch>", "<batch><add id=\"a\""}) {
            try {
                // The handler ignores documents, since only a CSSdfParseException from parse
                // matters here; any other exception fails the test outright.
                SdfParserFactory.createSdfReader(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)))
                        .withDocumentHandler(doc -> { }).parse();
            } catch (CSSdfParseException e) {
                refused.add(input);
            }
        }
        // Every input must be refused, so the count equals the array's length.
        assertEquals(9, refused.size());
    }
}
