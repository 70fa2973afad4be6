/*
 * Static shared counters and chars, plus a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class CharState {
    public static int seq;
    public static int index;
    public static char firstChar;
    public static char secondChar;
    public static final Object lock = new Object();
}
