package com.ralvelor.nfclib.exceptions;

/**
 * A cloned tag was found; it ends the card-type detection.
 */
public class CloneDetectedException extends NxpNfcLibException {

    /**
     * Carries a message only, never a cause.
     */
    public CloneDetectedException(String message) {
        super(message);
    }
}
