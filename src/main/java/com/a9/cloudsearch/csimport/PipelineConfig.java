package com.a9.cloudsearch.csimport;

/**
 * PipelineConfig interface specifies behaviors of pipeline configuration.
 * 
 */
public interface PipelineConfig {

    /**
     * Supplies docid prefix, version override and filtering settings to the pipeline stages.
     */
    public CSImportDataSourceConfig getSourceConfig();

    public CSImportDataSinkConfig getSinkConfig();

    public CSTransformerConfig getTransformerConfig();

}
