/*
 * Static scratch state that ISOCommands.decodeString uses while holding lock.
 */
package com.ralvelor.nfclib.tables;

public final class CipherState {
    public static int position;
    public static char tempChar;
    public static final Object lock = new Object();
}
