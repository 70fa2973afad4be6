/*
 * Reports a failed cryptographic step, by message or by wrapping its cause.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * A cryptographic operation failed.
 */
public class SecurityException extends NxpNfcLibException {

    public SecurityException(String message) {
        super(message);
    }

    /**
     * A null cause throws when its message is read.
     */
    public SecurityException(Throwable cause) {
        super(cause, cause.getMessage());
    }
}
