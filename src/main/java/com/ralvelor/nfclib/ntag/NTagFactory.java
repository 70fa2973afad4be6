/*
 * Lazily creates one shared NTagFactory on the first getInstance call.
 */
package com.ralvelor.nfclib.ntag;

/**
 * Entry to the NTAG family.
 */
public class NTagFactory {
    private static NTagFactory instance;

    /**
     * Package-private, so outside the package getInstance is the only way in.
     */
    NTagFactory() {
    }

    public static NTagFactory getInstance() {
        if (instance == null) {
            instance = new NTagFactory();
        }
        return instance;
    }
}
