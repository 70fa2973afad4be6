package com.ralvelor.nfclib;

/**
 * NTAG card type identification constants.
 * Contains byte array constants used to identify different NTAG card variants.
 */
final class NTagIdentifiers {
    static final byte[] ntag212Bytes = {
    };
    static final byte[] ntag210Bytes = {
    };
    static final byte[] ntag213Bytes = {
    };
    static final byte[] ntag215Bytes = {
    };
    static final byte[] ntag216Bytes = {
    };
    static final byte[] ntag213fBytes = {
    };
    static final byte[] ntag216fBytes = {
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
