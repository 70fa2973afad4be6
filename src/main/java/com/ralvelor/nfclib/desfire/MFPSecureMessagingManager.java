package com.ralvelor.nfclib.desfire;

/**
 * Owns the authentication state: the authenticated key, the session data and the secure messaging
 * that commands go through (none until an authentication succeeds).
 */
class MFPSecureMessagingManager {
    /**
     * One instance holds the authentication state for the whole process.
     */
    private static final MFPSecureMessagingManager INS = new MFPSecureMessagingManager();
    /**
     * The messaging in use whenever no session is active.
     */
    private static final IMFPSecureMessagingType NO_SECURE_MESSAGING = new NoSecureMessaging();

    private IMFPSecureMessagingType secureMessaging = NO_SECURE_MESSAGING;
    private MFPSecureSessionData sessionData;
    /**
     * -1 while no key is authenticated.
     */
    private int authenticatedKeyNumber = -1;

    static MFPSecureMessagingManager getIns() {
        return INS;
    }

    boolean isAuthenticated() {
        // Authentication is tied to the session data alone.
        return sessionData != null;
    }

    IMFPSecureMessagingType getSecureMessaging() {
        return secureMessaging;
    }

    MFPSecureSessionData getSecureSessionData() {
        return sessionData;
    }

    /**
     * All three fields change together here and in the reset, so they never disagree.
     */
    void startSession(int keyNumber, MFPSecureSessionData data, IMFPSecureMessagingType messaging) {
        authenticatedKeyNumber = keyNumber;
        sessionData = data;
        secureMessaging = messaging;
    }

    /** A change of the authenticated key ends the session on the card. */
    void onChangeKeySuccessful(int keyNumber) {
        // Changing any other key leaves the session running.
        if (keyNumber == authenticatedKeyNumber) {
            resetAuthStateAndClearSecureSessionData();
        }
    }

    void resetAuthStateAndClearSecureSessionData() {
        authenticatedKeyNumber = -1;
        sessionData = null;
        secureMessaging = NO_SECURE_MESSAGING;
    }
}
