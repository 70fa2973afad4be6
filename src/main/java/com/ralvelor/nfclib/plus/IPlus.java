package com.ralvelor.nfclib.plus;

/**
 * Types shared by the MIFARE Plus cards: product sub-type, security level and card details.
 */
public interface IPlus {

    /** MIFARE Plus product. */
    enum SubType {
        /**
         * The declared order fixes the ordinals, from UNKNOWN 0 to PLUS_SE 3.
         */
        UNKNOWN, PLUS_X, PLUS_S, PLUS_SE
    }

    /** Security level the card is in. */
    enum SecurityLevel {
        /**
         * No SL1 here; detectSecurityLevel returns only these three.
         */
        SL0, SL3, UNKNOWN
    }

    /** Card information of a MIFARE Plus card. */
    class CardDetails {
        public int vendorID;
        public String deliveryType;
        public String cardName;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public int maxTranscieveLength;
        public byte[] historicalBytes;
        public int totalMemory;
        /**
         * Held as text, not as a SecurityLevel.
         */
        public String securityLevel;
    }
}
