package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.utils.CSImportConstants;

/**
 * CSImportDataSourceConfig interface specifies behaviors of data source
 * configuration.
 * 
 */
public interface CSImportDataSourceConfig {

    /**
     * Kinds of data source a configuration can describe.
     */
    public enum SourceType {
        FS, S3, FI, Mysql, Lucene, Config
    }

    /**
     * Get source data type.
     * 
     * @return source type.
     */
    public SourceType getSourceType();

    /**
     * Get where data files located.
     * 
     * @return locations of source data.
     */
    public Object[] getLocations();

    /**
     * Indicating whether to use metadata or not.
     * 
     * @return true when metadata is used, otherwise false.
     */
    public boolean isMetadataEnabled();

    /**
     * Indicating whether to use content or not.
     * 
     * @return true when content is used, otherwise false.
     */
    public boolean isContentEnabled();

    /**
     * Indicating whether to filter data or not.
     * 
     * @return true when filter is set, otherwise false.
     */
    public boolean isFilteringNeeded();

    /**
     * Get timestamp used to filter data.
     * 
     * @return value in filter.
     */
    public long getFilterTimestamp();

    /**
     * Get value used to add anything into document identifier.
     * 
     * @return value in docidPrefix.
     */
    public String getDocIdPrefix();

    /**
     * Get value used to set documents version.
     * 
     * @return value in version. return null if it's not set.
     */
    public Long getVersion();

    /**
     * Treatment to the csv records
     * 
     * @return the CSV treatment setting
     */
    public CSImportConstants.CSVTreatment getCSVTreatment();
}
