/*
 * Test helpers that run an import through CSDataImporter with the same transformer config as
 * ImportExample, create input files and read back JSON SDF output. jsonBatch indexes the written
 * documents by id, so a test can look up the document for a file under the id that docId predicts.
 */
package com.a9.cloudsearch;

import com.a9.cloudsearch.common.DefaultPipelineConfig;
import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSTransformerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs imports as a caller does and reads what they wrote.
 */
public final class ImportSupport {

    private ImportSupport() {
    }

    public static void importData(CSImportDataSourceConfig source, CSImportDataSinkConfig sink)
            throws Exception {
        new CSDataImporter().importData(new DefaultPipelineConfig(source, new CSTransformerConfig(false), sink));
    }

    public static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        // Creates missing folders, so names such as "in/0.txt" work under a fresh temporary
        // folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The normalized docid that a local file gets. */
    public static String docId(File file) {
        // The absolute path is lower-cased and every character outside a-z, 0-9 and _ is replaced,
        // e.g. /tmp/In/0.txt gives d__tmp_in_0_txt.
        return "d_" + file.getAbsolutePath().toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    /** The documents of a JSON SDF batch, by id. */
    public static Map<String, JsonNode> jsonBatch(byte[] batch) throws IOException {
        Map<String, JsonNode> docs = new LinkedHashMap<String, JsonNode>();
        // A later document with the same id replaces the earlier one in the map.
        for (JsonNode doc : new ObjectMapper().readTree(batch)) {
            docs.put(doc.get("id").asText(), doc);
        }
        return docs;
    }

    public static Map<String, JsonNode> jsonBatch(File batch) throws IOException {
        return jsonBatch(Files.readAllBytes(batch.toPath()));
    }
}
