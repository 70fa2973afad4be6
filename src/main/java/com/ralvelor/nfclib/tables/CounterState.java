/*
 * Holds one static shared count and a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class CounterState {
    public static int count;
    public static final Object lock = new Object();
}
