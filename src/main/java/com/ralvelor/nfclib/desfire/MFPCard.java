package com.ralvelor.nfclib.desfire;

/**
 * The value types shared by the MIFARE Prime (DESFire Light family) commands.
 */
public final class MFPCard {

    /**
     * Holds only types, never instances.
     */
    private MFPCard() {
    }

    /** How a command or response travels: plain, with a MAC, or enciphered and MACed. */
    public enum CommunicationMode {
        /**
         * Secure messaging treats Unknown like Plain: no encipherment, no MAC.
         */
        Plain, MAC, Encrypted, Unknown
    }

    /** The APDU framing of the commands: native commands wrapped in ISO/IEC 7816-4 APDUs. */
    public enum APDUFormat {
        Wrapped
    }

    /** Key type of a transaction MAC key. */
    public enum KeyType {
        AES
    }

    /** Random ID configured at PICC level. */
    public enum RandomIDType {
        ISOCompliantRandomID, LegacyRandomID
    }

    /** Back modulation of the hardware configuration. */
    public enum HardwareOption {
        StandardBackModulation, StrongBackModulation
    }
}
