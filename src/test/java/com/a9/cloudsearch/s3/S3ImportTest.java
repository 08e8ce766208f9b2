package com.a9.cloudsearch.s3;

import static com.a9.cloudsearch.ImportSupport.docId;
import static com.a9.cloudsearch.ImportSupport.importData;
import static com.a9.cloudsearch.ImportSupport.jsonBatch;
import static com.a9.cloudsearch.ImportSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against S3Proxy, a local S3-compatible server started as its own process.
 */
public class S3ImportTest {
    /**
     * Started in startS3Proxy and destroyed in stopS3Proxy; it stays null if the start failed
     * before the process was created.
     */
    private static Process s3proxy;
    /**
     * Buckets persist on the server for the whole class, so each test creates its own bucket name
     * (source, sink).
     */
    private static AmazonS3 client;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so that
        // S3Proxy can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String endpoint = "http://localhost:" + port;
        // Writes S3Proxy's settings: the endpoint on the chosen port, no request authorization,
        // and the transient provider, which keeps buckets in memory only while the process runs.
        File properties = File.createTempFile("s3proxy", ".properties");
        properties.deleteOnExit();
        Files.write(properties.toPath(), String.join("\n", "s3proxy.endpoint=" + endpoint,
                "s3proxy.authorization=none", "jclouds.provider=transient", "jclouds.identity=local",
                "jclouds.credential=local").getBytes("UTF-8"));
        // Runs S3Proxy on the same Java installation as the tests. The jar path comes from the
        // s3proxy.jar system property, or target/s3proxy.jar by default, and all output goes to
        // target/s3proxy.log.
        s3proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                System.getProperty("s3proxy.jar", "target/s3proxy.jar"), "--properties", properties.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/s3proxy.log")).start();
        // Tries a TCP connect every 200 ms until one succeeds. It gives up, pointing to the log,
        // once the process has exited or 60 seconds have passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (!s3proxy.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("S3Proxy did not start, see target/s3proxy.log", e);
                }
            }
        }
        // Path-style access puts the bucket in the URL path, so localhost needs no host name per
        // bucket. The region only has to be valid for request signing, and the static credentials
        // go unchecked because authorization is none.
        client = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local")))
                .build();
    }

    @AfterClass
    public static void stopS3Proxy() {
        if (s3proxy != null) {
            s3proxy.destroy();
        }
    }

    @Test
    public void importsTheObjectsUnderAPrefix() throws Exception {
        // Two objects under docs/ and one under other/; only the docs/ prefix is imported.
        client.createBucket("source");
        client.putObject("source", "docs/a.txt", "object words");
        client.putObject("source", "docs/people.csv", "name,age\nbob,3\nann,4\n");
        client.putObject("source", "other/b.txt", "not imported");
        File out = tmp.newFolder();
        // a last location with no objects adds nothing and fails nothing
        importData(new S3SourceConfig(client, new String[] {"s3://source/docs/", "s3://source/none/"}),
                new FSSinkConfig(out.getPath()));

        // Three documents: a.txt plus the two CSV rows. Ids come from the bucket and key with /
        // and . turned into _, so source/docs/a.txt becomes source_docs_a_txt, and CSV rows add _N
        // as they do on the file system.
        Map<String, JsonNode> docs = jsonBatch(new File(out, "1.sdf"));
        assertEquals(3, docs.size());
        assertEquals("object words", docs.get("source_docs_a_txt").get("fields").get("content").asText().trim());
        assertEquals("ann", docs.get("source_docs_people_csv_2").get("fields").get("name").asText());
    }

    @Test
    public void writesBatchesAsObjects() throws Exception {
        client.createBucket("sink");
        File in = tmp.newFolder();
        File a = write(in, "a.txt", "first");
        write(in, "b.txt", "second");
        write(in, "c.txt", "third");
        // A cap of two per batch splits three files into two objects; each key is the URI's prefix
        // followed by the batch number.
        importData(new FSSourceConfig(new String[] {in.getPath()}),
                new S3SinkConfig(client, "s3://sink/out/", 5, 2, SdfConstants.SdfFormat.JSON_FORMAT));

        S3Object first = client.getObject("sink", "out/1.sdf");
        // The sink sets each object's content type from the format: application/json here,
        // application/xml for the XML sink below.
        assertEquals("application/json", first.getObjectMetadata().getContentType());
        assertEquals(2, jsonBatch(IOUtils.toByteArray(first.getObjectContent())).size());
        assertEquals(1, jsonBatch(IOUtils.toByteArray(client.getObject("sink", "out/2.sdf").getObjectContent())).size());
        assertFalse(client.doesObjectExist("sink", "out/3.sdf"));

        // A different prefix, xml/, keeps this batch apart from the JSON ones, and its numbering
        // starts again at 1.
        importData(new FSSourceConfig(new String[] {a.getPath()}),
                new S3SinkConfig(client, "s3://sink/xml/", 5, 2, SdfConstants.SdfFormat.XML_FORMAT));
        S3Object xml = client.getObject("sink", "xml/1.sdf");
        assertEquals("application/xml", xml.getObjectMetadata().getContentType());
        assertTrue(IOUtils.toString(xml.getObjectContent(), "UTF-8").contains("<add id=\"" + docId(a) + "\""));
    }

    @Test
    public void locationsMustBeS3Uris() {
        // Both configs must refuse each of these and put the location in the message: a plain
        // path, another scheme, an empty bucket, and a bucket name with a space. The source list
        // starts with a valid location, so the check also covers an invalid entry that comes
        // later.
        for (String location : new String[] {"/local/out", "http://bucket/key", "s3:///key", "s3://bad bucket/"}) {
            try {
                new S3SourceConfig(client, new String[] {"s3://fine/", location});
                fail(location);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains(location));
            }
            try {
                new S3SinkConfig(client, location, 5);
                fail(location);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains(location));
            }
        }
    }

    /** A client whose getObject fails a given number of times before it answers. */
    public static class FlakyClient extends AmazonS3Client {
        /**
         * Number of calls that throw before a call answers.
         */
        int failures;
        /**
         * Counts every call, failed or not; the test resets it between cases.
         */
        int calls;
        /**
         * Returned as is, so assertSame can prove the wrapper passes the answer on unchanged.
         */
        final S3Object answer = new S3Object();

        @Override
        public S3Object getObject(GetObjectRequest request) {
            // Pre-increment: with failures = 2, calls 1 and 2 throw and call 3 answers.
            if (++calls <= failures) {
                throw new AmazonClientException("failure " + calls);
            }
            return answer;
        }
    }

    @Test
    public void retryingClientRetriesThenGivesUp() {
        FlakyClient flaky = new FlakyClient();
        flaky.failures = 2;
        // Two failures and then success take three calls in all, so the wrapper retried twice.
        assertSame(flaky.answer, new RetryingS3Client(flaky).getObject(new GetObjectRequest("b", "k")));
        assertEquals(3, flaky.calls);

        flaky.calls = 0;
        // Ten failures outlast the retries: the fourth call's own exception comes back, and no
        // fifth call is made, so the wrapper tries at most four times, one call plus three
        // retries.
        flaky.failures = 10;
        try {
            new RetryingS3Client(flaky).getObject(new GetObjectRequest("b", "k"));
            fail("expected the fourth failure to be rethrown");
        } catch (AmazonClientException e) {
            assertEquals("failure 4", e.getMessage());
        }
        assertEquals(4, flaky.calls);
    }
}
