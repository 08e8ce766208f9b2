/*
 * Holds the source, transformer and sink configuration of one import pipeline as plain fields.
 * Source and sink can be replaced after construction; the transformer config is set only through
 * the constructor.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSTransformerConfig;
import com.a9.cloudsearch.csimport.PipelineConfig;

public class DefaultPipelineConfig implements PipelineConfig {
	
private CSImportDataSourceConfig sourceConfig;
private CSImportDataSinkConfig sinkConfig;
private CSTransformerConfig transformerConfig;

/**
 * Parameter order is source, transformer, sink, which differs from the field order.
 */
public DefaultPipelineConfig (CSImportDataSourceConfig sourceConfig, CSTransformerConfig transformerConfig, CSImportDataSinkConfig sinkConfig){
	this.sourceConfig = sourceConfig;
	this.sinkConfig = sinkConfig;
	this.transformerConfig = transformerConfig;
}


public void setSourceConfig(CSImportDataSourceConfig sourceConfig) {
	this.sourceConfig = sourceConfig;
}
public void setSinkConfig(CSImportDataSinkConfig sinkConfig) {
	this.sinkConfig = sinkConfig;
}
public CSImportDataSinkConfig getSinkConfig() {
	return sinkConfig;
}
/**
 * Read by the record generator for its CSV treatment and its metadata and content switches.
 */
public CSImportDataSourceConfig getSourceConfig() {
	return sourceConfig;
}
public CSTransformerConfig getTransformerConfig() {
	return transformerConfig;
}



}
