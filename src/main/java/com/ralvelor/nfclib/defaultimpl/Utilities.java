/*
 * Supplies the byte helpers that commands and cryptograms build frames with: concatenation, xor
 * and bit shifts, hex output, and conversion between ints and least-significant-first byte arrays.
 * crc32 hands off to Crypto.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * Default byte helpers. Multi-byte integers are least significant byte first, as the cards send them.
 */
public class Utilities implements IUtility {

    @Override
    public byte[] append(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            // Null parts are skipped, so optional fields such as an absent ISO file identifier can
            // be passed straight in.
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        return out.toByteArray();
    }

    @Override
    public byte[] append(byte first, byte second) {
        return new byte[]{first, second};
    }

    @Override
    public byte[] append(byte first, byte[]... arrays) {
        return append(new byte[]{first}, append(arrays));
    }

    @Override
    public byte[] append(byte[] data, byte last) {
        return append(data, new byte[]{last});
    }

    @Override
    public byte[] xor(byte[] first, byte[] second) {
        // The result has first's length. second must be at least that long, and any extra bytes in
        // it are ignored.
        byte[] out = new byte[first.length];
        for (int i = 0; i < first.length; i++) {
            out[i] = (byte) (first[i] ^ second[i]);
        }
        return out;
    }

    @Override
    public byte[] shiftOneBitLeft(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Carries the top bit of the next byte in, shifting the whole array as one big-endian
            // number: {80, 81} becomes {01, 02}.
            int next = i + 1 < data.length ? (data[i + 1] & 0xFF) >>> 7 : 0;
            out[i] = (byte) ((data[i] << 1) | next);
        }
        return out;
    }

    @Override
    public void dumpBytes(byte[] data) {
        Logger.getLogger(Utilities.class.getSimpleName()).fine(byteToHexString(data));
    }

    @Override
    public String byteToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string.
        for (byte b : data == null ? new byte[0] : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public int bytesToInt(byte[] data) {
        int value = 0;
        // Reads from the last byte down, so {01, 02, 03} gives 0x030201. Beyond four bytes, the
        // high-index bytes are shifted out.
        for (int i = data.length - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    @Override
    public byte[] intToBytes(int value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Writes the least significant byte first: intToBytes(0x123456, 3) gives {56, 34, 12}.
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    @Override
    public byte[] reverseBytes(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }

    @Override
    public int crc32(byte[] data) {
        return new Crypto(this).crc32(data);
    }
}
