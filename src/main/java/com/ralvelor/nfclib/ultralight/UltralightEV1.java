package com.ralvelor.nfclib.ultralight;

/**
 * GET_VERSION answers of MIFARE Ultralight EV1 (MF0UL11 and MF0UL21 data sheet).
 */
public final class UltralightEV1 {

    private UltralightEV1() {
    }

    public static byte[] getUltralightEV1Version_11() {
        return new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};
    }

    public static byte[] getUltralightEV1Version_21() {
        // Differs from the _11 answer only in byte 6, 0E against 0B.
        return new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0E, 0x03};
    }
}
