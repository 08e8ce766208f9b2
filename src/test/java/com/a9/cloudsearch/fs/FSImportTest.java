/*
 * Runs the file-system import end to end: each test writes files into a temporary in folder, hands
 * an FSSourceConfig (or an FISourceConfig of uploaded items) and an FSSinkConfig to
 * ImportSupport.importData, then reads back the numbered .sdf batches left in the out folder
 * through jsonBatch or a DOM parser. The cases cover JSON and XML batches, CSV split into rows or
 * kept as text, location patterns listed by FSListFiles, the source options, batch roll-over, and
 * per-file failures collected into one CSProcessSourceException. The TemporaryFolder rule and the
 * @Before method give every test new folders, so batches from one test never reach another.
 */
package com.a9.cloudsearch.fs;

import static com.a9.cloudsearch.ImportSupport.docId;
import static com.a9.cloudsearch.ImportSupport.importData;
import static com.a9.cloudsearch.ImportSupport.jsonBatch;
import static com.a9.cloudsearch.ImportSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.csimport.CSProcessSourceException;
import com.a9.cloudsearch.fi.FISourceConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.utils.CSImportConstants;
import com.a9.cloudsearch.utils.CSImportUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FSImportTest {
    /**
     * Gives each test a new root folder, deleted after the test; in and out are created under it.
     */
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
     * The third argument caps documents per batch, as batchesRollOver shows by setting it to 2, so
     * 100 keeps every import here in a single 1.sdf.
     */
    private FSSinkConfig sink(SdfConstants.SdfFormat format) {
        return new FSSinkConfig(out.getPath(), 5, 100, format);
    }

    /**
     * Imports with a JSON sink and returns only the first batch, keyed by document id, so callers
     * must stay under 100 documents or they lose the rest.
     */
    private Map<String, JsonNode> importFolder(FSSourceConfig source) throws Exception {
        importData(source, sink(SdfConstants.SdfFormat.JSON_FORMAT));
        return jsonBatch(new File(out, "1.sdf"));
    }

    @Test
    public void folderBecomesOneJsonBatch() throws Exception {
        File txt = write(in, "a.txt", "plain words");
        File html = write(in, "b.html", "<html><head><title>Page</title></head><body>html words</body></html>");
        // an empty folder as the last location adds nothing and fails nothing
        Map<String, JsonNode> docs = importFolder(new FSSourceConfig(new String[] {in.getPath(),
                tmp.newFolder("empty").getPath()}));

        // Two documents, because the empty folder adds none.
        assertEquals(2, docs.size());
        // docId gives the id the importer assigns to a source file; documents are looked up by
        // that id, not by their position.
        JsonNode a = docs.get(docId(txt));
        assertEquals("add", a.get("type").asText());
        assertEquals(1, a.get("version").asInt());
        assertEquals("a.txt", a.get("fields").get("resourcename").asText());
        // Uses startsWith because the detected type may carry a suffix, such as a charset
        // parameter, after text/plain.
        assertTrue(a.get("fields").get("content_type").asText().startsWith("text/plain"));
        // Content is trimmed because extracted text can have whitespace or line breaks around it.
        assertEquals("plain words", a.get("fields").get("content").asText().trim());
        JsonNode b = docs.get(docId(html));
        // For HTML the title element becomes its own title field and only the body text reaches
        // content.
        assertEquals("Page", b.get("fields").get("title").asText());
        assertEquals("html words", b.get("fields").get("content").asText().trim());
        // Everything fits the first batch, so a second batch file must not be created.
        assertFalse(new File(out, "2.sdf").exists());
    }

    @Test
    public void xmlBatch() throws Exception {
        File txt = write(in, "a.txt", "plain words");
        importData(new FSSourceConfig(new String[] {txt.getPath()}), sink(SdfConstants.SdfFormat.XML_FORMAT));

        // The XML sink's output is parsed with the JDK DOM parser; each document is an add element
        // whose id, version and lang are attributes.
        Element batch = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(out, "1.sdf")).getDocumentElement();
        assertEquals("batch", batch.getTagName());
        NodeList adds = batch.getElementsByTagName("add");
        assertEquals(1, adds.getLength());
        Element add = (Element) adds.item(0);
        assertEquals(docId(txt), add.getAttribute("id"));
        assertEquals("1", add.getAttribute("version"));
        assertEquals("en", add.getAttribute("lang"));
        NodeList fields = add.getElementsByTagName("field");
        List<String> contents = new ArrayList<String>();
        // Only fields named content are collected, since the add may also hold other field
        // elements, such as metadata.
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            if (field.getAttribute("name").equals("content")) {
                contents.add(field.getTextContent().trim());
            }
        }
        assertEquals(Arrays.asList("plain words"), contents);
    }

    @Test
    public void csvGivesOneDocumentPerRowOrOneAsText() throws Exception {
        // A header row and two data rows; the header supplies the field names.
        File csv = write(in, "people.csv", "name,age\nbob,3\nann,4\n");
        Map<String, JsonNode> docs = importFolder(new FSSourceConfig(new String[] {csv.getPath()}));
        assertEquals(2, docs.size());
        // Each row becomes a document whose id is the file's id plus _N, counting data rows from
        // 1, so ann, the second data row, is _2.
        JsonNode ann = docs.get(docId(csv) + "_2").get("fields");
        assertEquals("ann", ann.get("name").asText());
        // Values stay text even when they look numeric.
        assertEquals("4", ann.get("age").asText());

        FSSourceConfig text = new FSSourceConfig(new String[] {csv.getPath()});
        // TEXT treatment imports the whole file as one ordinary document, with the raw lines as
        // its content.
        text.setCsvTreatment(CSImportConstants.CSVTreatment.TEXT);
        // Writes to the same out folder again; the test expects the new 1.sdf to hold only the
        // text document, so the earlier batch is replaced.
        docs = importFolder(text);
        assertEquals(1, docs.size());
        assertTrue(docs.get(docId(csv)).get("fields").get("content").asText().contains("bob,3"));
    }

    @Test
    public void sourceFilesAreClosedAfterReading() throws Exception {
        File txt = write(in, "a.txt", "plain words");
        // Builds a source document directly to check content-type detection, passing null as the
        // second argument.
        assertEquals("text/plain", new FSSourceDocument(txt.getPath(), null).getSourceMetadata().getContentType());
        importFolder(new FSSourceConfig(new String[] {txt.getPath()}));
        // /proc/self/fd lists this process's open descriptors as links, and getCanonicalPath
        // resolves each one to its target, so a match with txt means a reader was left open. This
        // needs a /proc file system, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getPath(), txt.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    /**
     * Lists the paths FSListFiles matches for one location, relative to in and sorted, so
     * assertions do not depend on listing order. For example, in + "/sub/c.txt" loses in's length
     * plus one separator and becomes sub/c.txt, which assumes every match lies under in.
     */
    private List<String> list(String location) {
        List<String> names = new ArrayList<String>();
        for (FSListFiles files = new FSListFiles(location); files.hasNext();) {
            names.add(files.next().substring(in.getPath().length() + 1));
        }
        // A null comparator sorts by natural String order.
        names.sort(null);
        return names;
    }

    @Test
    public void locationsPickTheRightFiles() throws Exception {
        for (String name : new String[] {"a.txt", "b.html", "sub/c.txt", "sub/deep/d.txt"}) {
            // Each file's content is its own name; write must create the sub folders, since the
            // listings below find files there.
            write(in, name, name);
        }
        String root = in.getPath() + File.separator;
        // A bare folder lists only the files directly in it, not those in sub.
        assertEquals(Arrays.asList("a.txt", "b.html"), list(in.getPath()));
        assertEquals(Arrays.asList("sub/c.txt"), list(root + "sub/c.txt"));
        // A single * reaches the files one folder level down (sub/c.txt) but not sub/deep/d.txt.
        assertEquals(Arrays.asList("a.txt", "b.html", "sub/c.txt"), list(root + "*"));
        // ** descends through every level.
        assertEquals(Arrays.asList("a.txt", "b.html", "sub/c.txt", "sub/deep/d.txt"), list(root + "**"));
        assertEquals(Arrays.asList("a.txt"), list(root + "*.txt"));
        assertEquals(Arrays.asList("b.html"), list(root + "?.html"));
        assertEquals(Arrays.asList("sub/c.txt", "sub/deep/d.txt"), list(root + "**/*.txt"));
        // A pattern under a folder that does not exist gives an empty list rather than an error.
        assertEquals(Arrays.asList(), list(root + "missing/*.txt"));
    }

    @Test
    public void optionsReachTheOutput() throws Exception {
        File recent = write(in, "recent.txt", "new words");
        File old = write(in, "old.txt", "old words");
        // Back-dates old to 2001, so the 2010 filter timestamp below excludes it while recent
        // keeps its current modification time.
        old.setLastModified(CSImportUtils.getTimestamp("2001-01-01T00:00"));
        FSSourceConfig source = new FSSourceConfig(new String[] {in.getPath()});
        source.setFilteringEnabled(true);
        source.setFilterTimestamp(CSImportUtils.getTimestamp("2010-06-30T12:00"));
        source.setDocidPrefix("Pre-");
        source.setVersion(7L);
        source.setMetadataEnabled(false);
        Map<String, JsonNode> docs = importFolder(source);

        // With filtering enabled only recent is imported; old is older than the filter timestamp.
        assertEquals(1, docs.size());
        // The expected id is pre__ followed by recent's plain id without its first three
        // characters, which ties the prefix Pre- to the lowercase pre__ form in the output.
        JsonNode doc = docs.get("pre__" + docId(recent).substring(3));
        // The version set on the source replaces the 1 that other tests see.
        assertEquals(7, doc.get("version").asInt());
        // With metadata off, content is the only field left.
        assertEquals(Arrays.asList("content"), fieldNames(doc));

        source = new FSSourceConfig(new String[] {recent.getPath()});
        // The reverse case: metadata fields such as resourcename stay and content is dropped.
        source.setContentEnabled(false);
        doc = importFolder(source).get(docId(recent));
        assertTrue(fieldNames(doc).contains("resourcename"));
        assertFalse(fieldNames(doc).contains("content"));
    }

    /**
     * Returns the field names in the order they appear in the document's JSON.
     */
    private static List<String> fieldNames(JsonNode doc) {
        List<String> names = new ArrayList<String>();
        doc.get("fields").fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Test
    public void batchesRollOver() throws Exception {
        // Five files with a cap of two per batch give batches of 2, 2 and 1 documents, numbered
        // from 1.sdf, and no fourth file.
        for (int i = 0; i < 5; i++) {
            write(in, i + ".txt", "text " + i);
        }
        importData(new FSSourceConfig(new String[] {in.getPath()}),
                new FSSinkConfig(out.getPath(), 5, 2, SdfConstants.SdfFormat.JSON_FORMAT));

        assertEquals(2, jsonBatch(new File(out, "1.sdf")).size());
        assertEquals(2, jsonBatch(new File(out, "2.sdf")).size());
        assertEquals(1, jsonBatch(new File(out, "3.sdf")).size());
        assertFalse(new File(out, "4.sdf").exists());
    }

    @Test
    public void failuresAreReportedAndGoodFilesStillWritten() throws Exception {
        // One good file and two that must fail: a CSV with only its header row, and a PNG, whose
        // content type is not supported.
        File good = write(in, "good.txt", "fine");
        write(in, "header.csv", "name,age\n");
        // Writes a real 2x2 PNG so content detection reports image/png rather than guessing from
        // the name.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(in, "pic.png"));
        try {
            importData(new FSSourceConfig(new String[] {in.getPath()}), sink(SdfConstants.SdfFormat.JSON_FORMAT));
            fail("expected CSProcessSourceException");
        } catch (CSProcessSourceException e) {
            assertEquals(3, e.getSourceFilesCount());
            assertEquals(2, e.getProcessFileFailuresCount());
            assertTrue(e.getMessage(), e.getMessage().contains("pic.png: Source has an unsupported content-type : image/png"));
            assertTrue(e.getMessage(), e.getMessage().contains("header.csv: Detected a CSV file with only column header"));
        }
        // The failures do not keep the good file out of 1.sdf, where it is the only document.
        assertEquals(Arrays.asList(docId(good)), new ArrayList<String>(jsonBatch(new File(out, "1.sdf")).keySet()));
    }

    @Test
    public void uploadedFileItems() throws Exception {
        // Builds the kind of item commons-fileupload creates for a multipart upload; content under
        // the 1024-byte threshold stays in memory, and larger content goes to a file under the
        // temporary root. The content is written through the item's output stream before the
        // import.
        DiskFileItem item = new DiskFileItem("file", "text/plain", false, "Upload Note.txt", 1024, tmp.getRoot());
        try (OutputStream stream = item.getOutputStream()) {
            stream.write("uploaded words".getBytes("UTF-8"));
        }
        importData(new FISourceConfig(new FileItem[] {item}), sink(SdfConstants.SdfFormat.JSON_FORMAT));

        // The id comes from the upload's file name, lowercased, with the space and the dot turned
        // into _: Upload Note.txt becomes upload_note_txt.
        JsonNode doc = jsonBatch(new File(out, "1.sdf")).get("upload_note_txt");
        assertEquals("uploaded words", doc.get("fields").get("content").asText().trim());
    }
}
