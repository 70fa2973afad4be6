/*
 * Unchecked root of the library's errors, with or without a cause.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Base of the library's unchecked exceptions.
 */
public class NxpNfcLibException extends RuntimeException {

    public NxpNfcLibException(String message) {
        super(message);
    }

    /**
     * The cause comes first here, unlike RuntimeException's order.
     */
    public NxpNfcLibException(Throwable cause, String message) {
        super(message, cause);
    }
}
