package com.ralvelor.nfclib.exceptions;

/**
 * The operation is not supported by this card or cryptogram.
 */
public class NotSupportedException extends NxpNfcLibException {

    /**
     * ICode passes the name of the operation as the message.
     */
    public NotSupportedException(String message) {
        super(message);
    }
}
