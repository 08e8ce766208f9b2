package com.a9.cloudsearch.csimport;

/**
 * A field that cannot be written as SDF.
 */
public class BadSDFFieldException extends Exception {
}
