/*
 * Sends an error message and its throwable to the java.util.logging Logger named by the tag, at
 * SEVERE level.
 */
package com.ralvelor.nfclib.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging helpers.
 */
public final class NxpLogUtils {

    private NxpLogUtils() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        Logger.getLogger(tag).log(Level.SEVERE, message, throwable);
    }
}
