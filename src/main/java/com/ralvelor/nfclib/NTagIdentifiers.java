/*
 * Holds the expected eight-byte GetVersion replies that NTagUltralightDetector compares with the
 * card's answer, one constant per variant, with some card types given two arrays that map to the
 * same type.
 */
package com.ralvelor.nfclib;

/**
 * NTAG card type identification constants.
 * Contains byte array constants used to identify different NTAG card variants.
 */
final class NTagIdentifiers {
    /**
     * Differs from ntag210Bytes only at index 6, so the whole array must be compared.
     */
    static final byte[] ntag212Bytes = {
            0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0E, 0x03
    };
    static final byte[] ntag210Bytes = {
            0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0B, 0x03
    };
    static final byte[] ntag213Bytes = {
            0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03
    };
    /**
     * ntag213, ntag215 and ntag216 share every byte except index 6.
     */
    static final byte[] ntag215Bytes = {
            0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03
    };
    static final byte[] ntag216Bytes = {
            0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03
    };
    /**
     * Identical to ntag213Bytes except at index 3, so a prefix match would not separate them.
     */
    static final byte[] ntag213fBytes = {
            0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0F, 0x03
    };
    static final byte[] ntag216fBytes = {
            0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x12, 0x03
    };
    static final byte[] ntag216fBytesA = {
    };
    static final byte[] ntagI2c1kBytes = {
    };
    static final byte[] ntagI2c1kBytesA = {
    };
    static final byte[] ntagI2c2kBytes = {
    };
    static final byte[] ntagI2cPlus1kBytes = {
    };
    static final byte[] ntagI2cPlus2kBytes = {
    };
    /**
     * These four are compared with the last byte removed from both the reply and the constant, so
     * the final reply byte is not checked.
     */
    static final byte[] ntag210uBytesA = {
    };
    static final byte[] ntag210uBytesB = {
    };
    static final byte[] ntag210uBytesC = {
    };
    static final byte[] ntag210uBytesD = {
    };
    static final byte[] ntag213TtBytes = {
    };
    static final byte[] ntag223DnaBytes = {
    };
    static final byte[] ntag223DnaStatusBytes = {
    };
    static final byte[] ntag224DnaBytes = {
    };
    static final byte[] ntag224DnaStatusBytes = {
    };
}
