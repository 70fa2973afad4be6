package com.ralvelor.nfclib;

/**
 * Type of a DESFire key: single DES, two-key or three-key triple DES, or AES with 128 bits.
 */
public enum KeyType {
    /**
     * Key lengths are 8, 16, 24 and 16 bytes, in the order listed.
     */
    DES, TWO_KEY_THREEDES, THREE_KEY_THREEDES, AES128
}
