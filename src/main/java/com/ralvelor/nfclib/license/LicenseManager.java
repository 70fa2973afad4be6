package com.ralvelor.nfclib.license;

/**
 * Licence checks of the library. No licence is registered anywhere in the library or the app,
 * so every check answers that nothing is allowed.
 */
public final class LicenseManager {

    private LicenseManager() {
    }

    /**
     * Every check returns false, so callers that gate on them always take the not-allowed path.
     */
    public static boolean isLicenseValid() {
        return false;
    }

    public static boolean isDESFireEV1Allowed() {
        return false;
    }

    public static boolean isDESFireEV2Allowed() {
        return false;
    }

    public static boolean isNtagAllowed() {
        return false;
    }
}
