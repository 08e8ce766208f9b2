/*
 * Adapts one uploaded FileItem to the SourceDocument interface. The content comes straight from
 * the item's input stream. The content type comes from running the shared Tika detector over a
 * separate stream opened just for detection. The item's name serves as both id and name. Location
 * is empty and modified time is zero, because the item supplies neither here.
 */
package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;
import com.a9.cloudsearch.utils.ContentTypeDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;

public class FISourceDocument implements SourceDocument {

    private FileItem theFileItem;

    public FISourceDocument(FileItem theFileItem) {
        this.theFileItem = theFileItem;
    }

    public SourceDocumentContent getSourceContent() {
        // Each getContent call asks the FileItem for its stream again; the caller must close
        // whatever is returned.
        return new SourceDocumentContent() {
            public InputStream getContent() throws IOException {
                return theFileItem.getInputStream();
            }
        };
    }

    public SourceDocumentMetadata getSourceMetadata() {
        return new SourceDocumentMetadata() {
            public String getContentType() throws IOException {
                Detector detector = ContentTypeDetector.getDetector();
                Metadata metadata = new Metadata();
                // A fixed resource name gives Tika no file extension to go by, so detection rests
                // on the bytes read from the stream.
                metadata.set(Metadata.RESOURCE_NAME_KEY, "STREAM");
                // try-with-resources closes the detection stream whether detect returns or throws.
                try (BufferedInputStream in = new BufferedInputStream(getSourceContent().getContent())) {
                    return detector.detect(in, metadata).toString();
                }
            }

            public String getId() {
                return theFileItem.getName();
            }

            public String getLocation() {
                return "";
            }

            public long getModifiedTime() {
                // No timestamp is kept for uploads, so the constant 0 stands in the place of a
                // modification time.
                return 0;
            }

            public String getName() {
                return theFileItem.getName();
            }

            public long size() {
                return theFileItem.getSize();
            }
        };
    }
}
