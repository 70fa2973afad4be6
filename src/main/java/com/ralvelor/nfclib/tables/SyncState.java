/*
 * A single static counter shared with a lock object.
 */
package com.ralvelor.nfclib.tables;

public final class SyncState {
    public static int counter;
    public static final Object lock = new Object();
}
