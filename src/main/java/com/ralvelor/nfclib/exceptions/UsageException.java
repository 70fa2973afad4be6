package com.ralvelor.nfclib.exceptions;

/**
 * Invalid arguments or a wrong order of calls.
 */
public class UsageException extends NxpNfcLibException {

    /**
     * Carries a message only, never a cause.
     */
    public UsageException(String message) {
        super(message);
    }
}
