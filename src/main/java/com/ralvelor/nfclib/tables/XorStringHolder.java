/*
 * Holds a static seq field and a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class XorStringHolder {
    public static int seq;
    public static final Object lock = new Object();
}
