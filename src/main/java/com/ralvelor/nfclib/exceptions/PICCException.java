package com.ralvelor.nfclib.exceptions;

/**
 * The card answered with an error status.
 */
public class PICCException extends NxpNfcLibException {

    /**
     * Carries a message only, never a cause.
     */
    public PICCException(String message) {
        super(message);
    }
}
