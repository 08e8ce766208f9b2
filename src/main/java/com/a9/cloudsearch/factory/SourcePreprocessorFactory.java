/*
 * Builds a fresh list of source preprocessors holding one TimeFilteringPreprocessor, which is
 * configured from the pipeline's source config. The list is an ArrayList, so callers may add to
 * it.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.TimeFilteringPreprocessor;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.SourcePreprocessor;

import java.util.ArrayList;
import java.util.List;

public class SourcePreprocessorFactory {

    public static List<SourcePreprocessor> getPreprocessors(final PipelineConfig pipeConfig) {
        List<SourcePreprocessor> preProcessors = new ArrayList<SourcePreprocessor>();
        preProcessors.add(new TimeFilteringPreprocessor(pipeConfig.getSourceConfig()));
        return preProcessors;
    }

}
