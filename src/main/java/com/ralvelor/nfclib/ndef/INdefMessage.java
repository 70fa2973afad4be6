package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message that can be written to a tag as raw bytes.
 */
public interface INdefMessage {

    /**
     * The whole message as it is stored on the tag.
     */
    byte[] toByteArray();
}
