package com.ralvelor.nfclib.tables;

/**
 * Lookup tables of TableCipher. The table data is not part of the sources: it holds zeros.
 */
public final class CipherTables {
    public static final CipherTables instance = new CipherTables();
    /**
     * Shared through instance: a write to table is seen by every user.
     */
    public final int[][] table = new int[4][256];
}
