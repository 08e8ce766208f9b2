/*
 * Command-line entry point that turns its arguments into a filesystem source, a filesystem sink
 * and a transformer config, then runs one import and prints how many sources were read. An
 * optional leading --xml flag switches the batch output from JSON to XML SDF, and every argument
 * after the output folder is a source location.
 */
package com.a9.cloudsearch.example;

import com.a9.cloudsearch.common.DefaultPipelineConfig;
import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.CSProcessSourceException;
import com.a9.cloudsearch.csimport.CSTransformerConfig;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.io.File;
import java.util.Arrays;

/**
 * Imports files, folders or wildcard paths into SDF batch files:
 * ImportExample [--xml] OUTPUT_FOLDER LOCATION...
 */
public class ImportExample {

    public static void main(String[] args) throws Exception {
        // Only the first argument is checked for the flag, so a later "--xml" is passed on as a
        // location.
        boolean xml = args.length > 0 && args[0].equals("--xml");
        int first = xml ? 1 : 0;
        // At least an output folder and one location are needed; for example ["--xml", "out"] has
        // length 2, which is less than 3, so the program exits with status 2.
        if (args.length < first + 2) {
            System.err.println("usage: ImportExample [--xml] OUTPUT_FOLDER LOCATION...");
            System.exit(2);
        }
        // Creates the output folder and any missing parents before the sink is built.
        new File(args[first]).mkdirs();
        FSSourceConfig source = new FSSourceConfig(Arrays.copyOfRange(args, first + 1, args.length));
        FSSinkConfig sink = new FSSinkConfig(args[first], CSImportConstants.MAX_BATCH_SIZE_MB,
                CSImportConstants.DEFAULT_BATCH_NUM_DOCS,
                xml ? SdfConstants.SdfFormat.XML_FORMAT : SdfConstants.SdfFormat.JSON_FORMAT);
        CSDataImporter importer = new CSDataImporter();
        try {
            importer.importData(new DefaultPipelineConfig(source, new CSTransformerConfig(false), sink));
            // On success the count comes from the importer, and on a partial failure from the
            // exception, which carries its own counts.
            System.out.println("Sources read: " + importer.getSourceFilesCount());
        } catch (CSProcessSourceException e) {
            System.out.println("Sources read: " + e.getSourceFilesCount() + ", failed: "
                    + e.getProcessFileFailuresCount() + e.getMessage());
        }
    }
}
