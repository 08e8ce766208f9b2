/*
 * Returns a new ContentTypeBasedRecordGenerator built from the pipeline config on every call; no
 * other generator type is ever chosen.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.ContentTypeBasedRecordGenerator;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordGenerator;

public class RecordGeneratorFactory {

    public static RecordGenerator getRecordGenerator(PipelineConfig pipeConfig) {
        return new ContentTypeBasedRecordGenerator(pipeConfig);
    }

}
