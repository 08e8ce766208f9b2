package com.a9.cloudsearch.sdf;

public class SdfConstants {

    private SdfConstants() {
    }

    /**
     * The lower-case names are written verbatim as SDF type values and XML element names.
     */
    public enum DocType {
        add, delete
    }

    public enum SdfFormat {
        XML_FORMAT("xml"), JSON_FORMAT("json");

        private final String name;

        SdfFormat(String name) {
            this.name = name;
        }

        /**
         * "xml" or "json", as used in content types and by the uploader.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public enum PrettyPrintingLevel {
        printPretty
    }
}
