package com.ralvelor.nfclib.ndef;

/**
 * The library's own form of android.nfc.FormatException: the bytes are not a valid NDEF message.
 */
public class FormatException extends Exception {

    /**
     * A checked exception, unlike the unchecked NxpNfcLibException family.
     */
    public FormatException(String message) {
        super(message);
    }
}
