package com.ralvelor.nfclib.interfaces;

/**
 * Byte helpers used across the library. Multi-byte integers are least significant byte first.
 */
public interface IUtility {
    byte[] append(byte[]... arrays);

    byte[] append(byte first, byte second);

    byte[] append(byte first, byte[]... arrays);

    byte[] append(byte[] data, byte last);

    byte[] xor(byte[] first, byte[] second);

    byte[] shiftOneBitLeft(byte[] data);

    void dumpBytes(byte[] data);

    String byteToHexString(byte[] data);

    /**
     * Least significant byte first: {0x34, 0x12} gives 0x1234.
     */
    int bytesToInt(byte[] data);

    /**
     * intToBytes(0x1234, 2) gives {0x34, 0x12}.
     */
    byte[] intToBytes(int value, int length);

    byte[] reverseBytes(byte[] data);

    int crc32(byte[] data);
}
