/*
 * Stand-in for a MIFARE DESFire Light card: not a real card. It is the DESFire family engine
 * (DESFireFamilyCard) with the GetVersion answer of the DESFire Light data sheet (vendor 04, type
 * 08, subtype 01, version 30 00, storage size 13, protocol 05, for hardware and software), a PICC
 * level without keys or files, and one application with five AES keys whose DF name, ISO identifier
 * and files the caller gives.
 */
package com.ralvelor.stubs;

public class DESFireLightCard extends DESFireFamilyCard {
    private static final byte[] VERSION = {0x04, 0x08, 0x01, 0x30, 0x00, 0x13, 0x05};

    /**
     * @param uid   seven-byte UID
     * @param isoId ISO identifier of the application, most significant byte first
     */
    public DESFireLightCard(byte[] uid, byte[] dfName, byte[] isoId) {
        super(uid, VERSION, VERSION, new Application(new byte[0], new byte[]{0x3F, 0x00}, 0));
        applications.add(new Application(dfName, isoId, 5));
    }

    /** The card's application. */
    public Application application() {
        return applications.get(0);
    }
}
