package com.ralvelor.nfclib.exceptions;

/**
 * The card's answer has the wrong length.
 */
public class InvalidResponseLengthException extends NxpNfcLibException {

    /**
     * Carries a message only, never a cause.
     */
    public InvalidResponseLengthException(String message) {
        super(message);
    }
}
