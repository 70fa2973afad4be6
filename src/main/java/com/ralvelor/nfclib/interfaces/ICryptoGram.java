package com.ralvelor.nfclib.interfaces;

/**
 * A block cipher bound to one algorithm and mode, with MAC and padding helpers.
 */
public interface ICryptoGram {

    /** METHOD1 pads with zeros, METHOD2 with 0x80 then zeros (ISO/IEC 9797-1 methods 1 and 2). */
    enum PaddingMethod {
        METHOD1, METHOD2
    }

    /**
     * In CBC mode the IV is one block long.
     */
    byte[] encrypt(IKeyData key, byte[] iv, byte[] data);

    byte[] decrypt(IKeyData key, byte[] iv, byte[] data);

    byte[] getCMAC(IKeyData key, byte[] data);

    byte[] getCMAC(IKeyData key, byte[] data, byte[] iv);

    byte[] getNISTCMAC(IKeyData key, byte[] data);

    byte[] getNISTCMAC(IKeyData key, byte[] data, byte[] iv);

    byte[] addPadding(byte[] data, PaddingMethod paddingMethod, int msgOffset);

    /**
     * 16 bytes for AES, 8 for Triple DES.
     */
    int getBlockSize();

    IKeyData getKeyInfo(byte[] keyBytes);
}
