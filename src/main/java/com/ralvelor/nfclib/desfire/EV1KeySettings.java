package com.ralvelor.nfclib.desfire;

/**
 * Key settings as the card codes them.
 */
public abstract class EV1KeySettings {
    protected EV1KeySettings() {
    }

    /**
     * The bytes in the order the card takes them.
     */
    public abstract byte[] toByteArray();
}
