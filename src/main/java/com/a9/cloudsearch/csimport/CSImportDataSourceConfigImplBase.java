/*
 * Mutable base implementation of the source configuration, with setters for everything except the
 * source type. Defaults: metadata and content enabled, filtering disabled with a timestamp of 0,
 * no version override, an empty docid prefix, CSV treatment and no locations.
 */
package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.utils.CSImportConstants;

public class CSImportDataSourceConfigImplBase implements CSImportDataSourceConfig {
    private boolean metadataEnabled = true;
    /**
     * Only when this is true does the time filter compare each document's modified time with
     * filterTimestamp.
     */
    private boolean filteringEnabled = false;
    private boolean contentEnabled = true;
    private long filterTimestamp;
    /**
     * Null means the record transformer keeps the version taken from the record instead of
     * overriding it.
     */
    private Long version = null;
    private String docidPrefix = "";
    private CSImportConstants.CSVTreatment csvTreatment = CSImportConstants.CSVTreatment.CSV;
    private Object[] locations;

    @Override
    public boolean isMetadataEnabled() {
        return metadataEnabled;
    }

    @Override
    public CSImportConstants.CSVTreatment getCSVTreatment() {
        return csvTreatment;
    }

    @Override
    public String getDocIdPrefix() {
        return docidPrefix;
    }

    @Override
    public long getFilterTimestamp() {
        return filterTimestamp;
    }

    @Override
    public SourceType getSourceType() {
        // Always null here, since no field or setter in this class holds a source type.
        return null;
    }

    @Override
    public Long getVersion() {
        return version;
    }

    @Override
    public boolean isContentEnabled() {
        return contentEnabled;
    }

    @Override
    public boolean isFilteringNeeded() {
        return filteringEnabled;
    }

    @Override
    public Object[] getLocations() {
        return locations;
    }
    
    public void setLocations(Object[] locations) {
        this.locations = locations;      
    }

    public void setContentEnabled(boolean contentEnabled) {
        this.contentEnabled = contentEnabled;
    }

    public void setCsvTreatment(CSImportConstants.CSVTreatment csvTreatment) {
        this.csvTreatment = csvTreatment;
    }

    public void setDocidPrefix(String docidPrefix) {
        this.docidPrefix = docidPrefix;
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.filteringEnabled = filteringEnabled;
    }

    public void setFilterTimestamp(long filterTimestamp) {
        this.filterTimestamp = filterTimestamp;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
