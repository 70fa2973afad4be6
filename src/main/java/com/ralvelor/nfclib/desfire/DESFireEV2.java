package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

/**
 * The DESFire EV2 card: EV1 plus EV2 authentication (MFPAuthenticateEV2) with AES keys. While an
 * EV2 session is open, commands run through MIFAREPrimeCommandController with its secure messaging,
 * wrapped in ISO/IEC 7816-4 APDUs whatever the command set.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    /** The largest frame the card takes (FSC). */
    enum PICCFrameSize {
        PICC_FRAME_SIZE_64, PICC_FRAME_SIZE_128
    }

    boolean mIsEv2Authenticated;
    PICCFrameSize mPICCFrameSize = PICCFrameSize.PICC_FRAME_SIZE_64;

    DESFireEV2(CustomModules customModules) {
        super(customModules);
        // The controller is a shared instance, started here with this card's modules.
        MIFAREPrimeCommandController.INS.start(customModules);
    }

    void setPICCFrameSize(PICCFrameSize frameSize) {
        mPICCFrameSize = frameSize;
    }

    /** Keys 1 to 4 of the PICC level are the originality keys (DESFire EV2 data sheet). */
    boolean isGivenKeyIsOriginalityKey(int keyNumber) {
        // Key 0 is not among them.
        return keyNumber >= 1 && keyNumber <= 4;
    }

    /** The code to send for a native command; a card with other frame sizes maps some codes. */
    byte getProperFrameCommand(byte cmd) {
        return cmd;
    }

    @Override
    public void authenticateEV2First(int keyNo, IKeyData key) {
        authenticateEV2(true, keyNo, key);
    }

    @Override
    public void authenticateEV2NonFirst(int keyNo, IKeyData key) {
        authenticateEV2(false, keyNo, key);
    }

    private void authenticateEV2(boolean first, int keyNo, IKeyData key) {
        // Both flags are cleared first, so a failed authentication leaves no session marked as
        // open.
        mIsAuthenticated = false;
        mIsEv2Authenticated = false;
        new MFPAuthenticateEV2(modulesObj.getCrypto()).authenticate(first, keyNo, key, null);
        mCurrentKeyNo = keyNo;
        mIsAuthenticated = true;
        mIsEv2Authenticated = true;
    }

    @Override
    public byte[] getVersion() {
        // While an EV2 session is open, GetVersion goes through secure messaging; otherwise the
        // EV1 path sends it plain.
        if (mIsEv2Authenticated) {
            return (byte[]) execute(new MFPGetVersionCommand());
        }
        return super.getVersion();
    }

    /**
     * ISO SELECT (00 A4): of the master file 3F00, or with P1 = selectByte of the given identifier or
     * DF name; P2 asks for the first or the next occurrence and for the FCI. The card ends its
     * session, and so does the library.
     *
     * @return the FCI, null if none
     */
    public byte[] isoSelectFile(boolean isMasterCardSelect, byte selectByte, boolean firstOrOnly, byte[] identifier) {
        byte[] data = isMasterCardSelect ? new byte[]{0x3F, 0x00} : identifier;
        // The identifier must be 1 to 16 bytes, the DF name limit; null and empty are refused.
        if (data == null || data.length == 0 || data.length > 16) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(Error.INVALID_PARAMS);
        }
        if (mIsEv2Authenticated) {
            // The library's session is dropped before sending, because the card ends its own
            // session on SELECT.
            MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
            mIsEv2Authenticated = false;
            mIsAuthenticated = false;
        }
        // Selecting the master file with firstOrOnly sends 00 A4 00 00 02 3F 00 00.
        return isoExchange(CustomModules.getUtility().append(
                new byte[]{0x00, DESFireCommandSet.CMD_ISO_SELECT_FILE, (byte) (isMasterCardSelect ? 0 : selectByte),
                        (byte) (firstOrOnly ? 0x00 : 0x02), (byte) data.length}, data, new byte[]{0}));
    }

    /** Sends an ISO/IEC 7816-4 command; an error status ends in the library's exception. @return the data, null if none */
    byte[] isoExchange(byte[] apdu) {
        byte[] answer = modulesObj.getTransceive().apduExchange(apdu);
        // An answer shorter than two bytes reaches the checker as a null status.
        Error.checkForISO7816Error(answer == null || answer.length < 2 ? null
                : Arrays.copyOfRange(answer, answer.length - 2, answer.length));
        // The status bytes are stripped; an answer of status bytes alone gives null.
        return answer.length > 2 ? Arrays.copyOf(answer, answer.length - 2) : null;
    }

    /** Runs a command with the session's secure messaging; a refusal ends the session. */
    Object execute(IMIFAREPrimeCommand command) {
        try {
            return MIFAREPrimeCommandController.INS.executeCommand(command);
        } finally {
            // Runs on failure too, so a command after which the session is no longer authenticated
            // also clears the local flags.
            if (mIsEv2Authenticated && !MFPSecureMessagingManager.getIns().isAuthenticated()) {
                mIsEv2Authenticated = false;
                mIsAuthenticated = false;
            }
        }
    }
}
