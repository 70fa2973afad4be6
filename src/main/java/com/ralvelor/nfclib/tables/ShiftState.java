/*
 * Static seq and shift values shared with a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class ShiftState {
    public static int seq;
    public static int shift;
    public static final Object lock = new Object();
}
