package com.ralvelor.nfclib;

/**
 * The virtual card type identifier that DESFire EV3's SetConfiguration sends with option 05.
 */
public class VirtualCardTypeIdentifier {
    /**
     * Kept as one byte and returned unchanged; no range check is made.
     */
    private final byte value;

    public VirtualCardTypeIdentifier(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
