/*
 * Three static shared int fields and a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class IntState {
    public static int seq;
    public static int reg;
    public static int pos;
    public static final Object lock = new Object();
}
