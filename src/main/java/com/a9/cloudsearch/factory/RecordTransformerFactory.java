/*
 * Returns a fresh mutable list holding one StandardRecordTransformer for the pipeline config, so a
 * caller can append transformers without affecting other calls.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.StandardRecordTransformer;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordTransformer;

import java.util.ArrayList;
import java.util.List;

public class RecordTransformerFactory {

    public static List<RecordTransformer> getTransformers(PipelineConfig pipeConfig) {
        List<RecordTransformer> transformers = new ArrayList<RecordTransformer>();
        transformers.add(new StandardRecordTransformer(pipeConfig));
        return transformers;
    }

}
