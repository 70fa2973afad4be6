/*
 * Holds one card answer as its data (possibly null) and the two status bytes, and returns the
 * status as a pair or one byte at a time.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * A card's answer: its data (null when there is none) and the status word SW1 SW2.
 */
class ResponseAPDU {
    private final byte[] responseData;
    private final byte sw1;
    private final byte sw2;

    /**
     * Only sw[0] and sw[1] are read, so sw needs at least two bytes.
     */
    ResponseAPDU(byte[] data, byte[] sw) {
        this(data, sw[0], sw[1]);
    }

    ResponseAPDU(byte[] data, byte sw1, byte sw2) {
        this.responseData = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    byte[] getResponseData() {
        return responseData;
    }

    /**
     * A new array on each call, so changing it leaves this answer unchanged.
     */
    byte[] getResponseCode() {
        return new byte[]{sw1, sw2};
    }

    byte getSW1() {
        return sw1;
    }

    byte getSW2() {
        return sw2;
    }

    @Override
    public String toString() {
        return CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(responseData, getResponseCode()));
    }
}
