/*
 * Static shortcuts that forward byte appends to the shared utility from
 * CustomModules.getUtility(), so callers need no instance.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;

/**
 * Static byte helpers over the library's IUtility.
 */
public final class Utilities {

    private Utilities() {
    }

    public static byte[] append(byte first, byte second) {
        return CustomModules.getUtility().append(first, second);
    }

    public static byte[] append(byte[]... arrays) {
        return CustomModules.getUtility().append(arrays);
    }
}
