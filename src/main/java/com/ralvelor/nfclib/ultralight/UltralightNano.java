package com.ralvelor.nfclib.ultralight;

/**
 * GET_VERSION answers of MIFARE Ultralight Nano. No sourced values: they stay empty.
 */
public final class UltralightNano {

    private UltralightNano() {
    }

    public static byte[] getUltralightNanoVersion_40_17pf() {
        // A new array each call, so a caller that changes it affects no one else.
        return new byte[]{};
    }

    public static byte[] getUltralightNanoVersion_40_50pf() {
        return new byte[]{};
    }

    public static byte[] getUltralightNanoVersion_48_17pf() {
        return new byte[]{};
    }

    public static byte[] getUltralightNanoVersion_48_50pf() {
        return new byte[]{};
    }
}
