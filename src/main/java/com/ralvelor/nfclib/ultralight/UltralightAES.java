package com.ralvelor.nfclib.ultralight;

/**
 * GET_VERSION answers of MIFARE Ultralight AES. No sourced values: they stay empty.
 */
public final class UltralightAES {

    private UltralightAES() {
    }

    public static byte[] getUltralightAES104B17pfVersion() {
        // A new array each call, so a caller that changes it affects no one else.
        return new byte[]{};
    }

    public static byte[] getUltralightAES104B50pfVersion() {
        return new byte[]{};
    }

    public static byte[] getUltralightAES208B17pfVersion() {
        return new byte[]{};
    }

    public static byte[] getUltralightAES208B50pfVersion() {
        return new byte[]{};
    }
}
