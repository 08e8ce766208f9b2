/*
 * Holds a single mutable flag, set at construction, changeable later and read through
 * getForceFieldTransform.
 */
package com.a9.cloudsearch.csimport;

/**
 * Configuration for all the Transformers
 * 
 */
public class CSTransformerConfig {

    private boolean force;

    public CSTransformerConfig(boolean force) {
        this.force = force;
    }

    public boolean getForceFieldTransform() {
        return force;
    }

    public void setForceFieldTransform(boolean force) {
        this.force = force;
    }

}
