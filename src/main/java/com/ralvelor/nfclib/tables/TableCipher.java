/*
 * Holds shared static fields and a lock, plus two helpers: an in-place reversal of an int array
 * and a byte substitution over four tables.
 */
package com.ralvelor.nfclib.tables;

public final class TableCipher {
    public static int seq;
    public static int index;
    public static int state;
    public static final Object lock = new Object();

    public static void reverse(final int[] array) {
        for (int i = 0; i < array.length / 2; ++i) {
            final int n = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = n;
        }
    }

    public static int substitute(final int n) {
        final CipherTables c = CipherTables.instance;
        // It reads CipherTables.instance and mixes the same way as BlockCipherCore's round
        // function.
        return (c.table[0][n >>> 24] + c.table[1][n >>> 16 & 0xFF] ^ c.table[2][n >>> 8 & 0xFF]) + c.table[3][n & 0xFF];
    }

}
