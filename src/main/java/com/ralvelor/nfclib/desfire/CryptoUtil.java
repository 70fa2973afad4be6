/*
 * Static helpers that truncate a CMAC, strip 0x80-then-zeros padding, and format one byte as hex.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class CryptoUtil
{
    /** MACt: the odd-indexed bytes of a CMAC, the 8-byte truncated MAC. */
    static byte[] truncateMAC(byte[] cmac) {
        // Reads indices 1, 3, up to 15, so the input must hold at least 16 bytes.
        byte[] mac = new byte[8];
        for (int i = 0; i < 8; i++) {
            mac[i] = cmac[2 * i + 1];
        }
        return mac;
    }

    static byte[] removeMethod2Padding(byte[] plainText) {
        int size = plainText.length - 1;
        // Walks back over trailing zeros; an empty or all-zero array drives size below zero and
        // throws ArrayIndexOutOfBoundsException.
        while (plainText[size] == 0) {
            size--;
        }
        // For example, {0x41, 0x80, 0x00} shrinks to {0x41}; if the last non-zero byte is not
        // 0x80, the same array comes back unchanged.
        if (plainText[size] == (byte) 0x80) {
            byte[] newPayload = new byte[size];
            System.arraycopy(plainText, 0, newPayload, 0, size);
            return newPayload;
        } else {
            return plainText;
        }
    }

    static String byteToHexString(byte code) {
        return CustomModules.getUtility().byteToHexString(new byte[]{code});
    }
}
