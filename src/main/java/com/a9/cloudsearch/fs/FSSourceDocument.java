/*
 * Adapts a filesystem path to the SourceDocument interface. getContent opens a new FileInputStream
 * on every call, and the caller must close it. The metadata is read from the File on each call:
 * the absolute path serves as both id and location, alongside the last-modified time and the
 * length. The content type comes from the shared Tika detector, which is given both the file name
 * and the file's bytes.
 */
package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.ContentTypeDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;

public class FSSourceDocument implements SourceDocument {

    private File file;

    /**
     * Only the path is stored; a relative path is resolved against the working directory whenever
     * the id or location is read.
     */
    public FSSourceDocument(String path, CSImportDataSourceConfig sourceConfig) {
        file = new File(path);
    }

    public SourceDocumentContent getSourceContent() {
        return new SourceDocumentContent() {
            public InputStream getContent() throws IOException {
                return new FileInputStream(file);
            }
        };
    }

    public SourceDocumentMetadata getSourceMetadata() {
        return new SourceDocumentMetadata() {
            public String getContentType() throws IOException {
                Detector detector = ContentTypeDetector.getDetector();
                Metadata metadata = new Metadata();
                // The real file name is passed, so Tika can weigh its extension together with the
                // content.
                metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());
                // The stream opened for detection is closed here, even if detect throws.
                try (BufferedInputStream in = new BufferedInputStream(getSourceContent().getContent())) {
                    return detector.detect(in, metadata).toString();
                }
            }

            public String getId() {
                return file.getAbsolutePath();
            }

            public String getLocation() {
                return file.getAbsolutePath();
            }

            public long getModifiedTime() {
                // File.lastModified returns 0 for a missing or unreadable file, and File.length
                // likewise returns 0 for a missing one.
                return file.lastModified();
            }

            public String getName() {
                return file.getName();
            }

            public long size() {
                return file.length();
            }
        };
    }

}
