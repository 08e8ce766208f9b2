/*
 * Domain sink settings; both constructors pass the endpoint to FSSinkConfig unchanged, and the
 * domain sink later reads it back through getOutputLocation.
 */
package com.a9.cloudsearch.cs;

import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.sdf.SdfConstants;

/**
 * Domain specific data sink configuration. 
 */
public class CSDomainSinkConfig extends FSSinkConfig {

    public CSDomainSinkConfig(String endPoint) {
        super(endPoint);
    }

    public CSDomainSinkConfig(String endPoint, long batchSize, long batchDocs, 
            SdfConstants.SdfFormat format) {
        super(endPoint, batchSize, batchDocs, format);
    }
}
