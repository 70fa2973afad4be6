package com.ralvelor.nfclib;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the card's native status bytes, added to error messages.
 */
public final class ISOResponseCodes {
    /**
     * A mutable HashMap without synchronisation. A status byte that is not in the map looks up as
     * null.
     */
    public static final Map<Byte, String> sNativeRespStatus = new HashMap<>();

    private ISOResponseCodes() {
    }
}
