/*
 * Supplies a new output stream each time a sink starts a new file.
 */
package com.a9.cloudsearch.common;

import java.io.OutputStream;
import java.util.Iterator;

public abstract class OutputStreamIterator implements Iterator<OutputStream> {
}
