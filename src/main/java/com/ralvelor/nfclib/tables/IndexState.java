/*
 * Static base and offset values shared with a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class IndexState {
    public static int base;
    public static int offset;
    public static final Object lock = new Object();
}
