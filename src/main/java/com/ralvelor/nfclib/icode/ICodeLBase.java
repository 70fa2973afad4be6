package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * Commands common to ICODE SLI-L and SLI-S. A password is sent as the datasheets ask: XORed with
 * the 16-bit random number that GET RANDOM NUMBER has just returned, taken twice.
 */
abstract class ICodeLBase extends AbstractICodeTag implements IICodeLCommon {

    ICodeLBase(CustomModules modules) {
        super(modules);
    }

    /** The four password bytes XORed with a fresh random number, repeated. */
    final byte[] xorPassword(byte[] password, byte options) {
        byte[] random = getRandomNumber(options);
        byte[] xored = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            // i % 2 alternates the two random bytes, so the 16-bit number covers four bytes twice.
            xored[i] = (byte) (password[i] ^ random[i % 2]);
        }
        return xored;
    }

    /** Set password (0xB3) with the given identifier, in the deprecated (addressed) form. */
    final void setPassword(byte identifier, byte[] password) {
        // The random number is also fetched in the addressed form.
        sendSetPassword(identifier, xorPassword(password, ADDRESSED));
    }

    final void setPassword(byte identifier, byte[] password, byte options) {
        // The same options go to GET RANDOM NUMBER and to SET PASSWORD, so both reach the same
        // card. The XOR must use the random number of this exact exchange.
        sendSetPassword(identifier, xorPassword(password, options), options);
    }

    @Override
    @Deprecated
    public void setPasswordPrivacy(byte[] password) {
        setPassword(PRIVACY_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void setPasswordPrivacy(byte[] password, byte options) {
        setPassword(PRIVACY_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void lockPasswordPrivacy() {
        // Locking sends only the identifier; no random number is fetched.
        sendLockPassword(PRIVACY_PASSWORD_IDENTIFIER);
    }

    @Override
    public void lockPasswordPrivacy(byte options) {
        sendLockPassword(PRIVACY_PASSWORD_IDENTIFIER, options);
    }

    @Override
    @Deprecated
    public void setPasswordDestroy(byte[] password) {
        setPassword(DESTROY_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void setPasswordDestroy(byte[] password, byte options) {
        setPassword(DESTROY_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void lockPasswordDestroy() {
        sendLockPassword(DESTROY_PASSWORD_IDENTIFIER);
    }

    @Override
    public void lockPasswordDestroy(byte options) {
        sendLockPassword(DESTROY_PASSWORD_IDENTIFIER, options);
    }

    @Override
    @Deprecated
    public void setPasswordEASAFI(byte[] password) {
        setPassword(EASAFI_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void setPasswordEASAFI(byte[] password, byte options) {
        setPassword(EASAFI_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void lockPasswordEASAFI() {
        sendLockPassword(EASAFI_PASSWORD_IDENTIFIER);
    }

    @Override
    public void lockPasswordEASAFI(byte options) {
        sendLockPassword(EASAFI_PASSWORD_IDENTIFIER, options);
    }

    @Override
    @Deprecated
    public byte[] writeEASId(byte[] easId) {
        return writeEASId(easId, ADDRESSED);
    }

    /** Write EAS ID (0xA7): the two bytes of the EAS ID. */
    @Override
    public byte[] writeEASId(byte[] easId, byte options) {
        // The two-byte length of the EAS ID is not checked here.
        return sendCommand((byte) 0xA7, options, easId);
    }

    @Override
    @Deprecated
    public void writePasswordPrivacy(byte[] password) {
        // Unlike setPassword, no random number is fetched at this level.
        sendWritePassword(PRIVACY_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void writePasswordPrivacy(byte[] password, byte options) {
        sendWritePassword(PRIVACY_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void writePasswordDestroy(byte[] password) {
        sendWritePassword(DESTROY_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void writePasswordDestroy(byte[] password, byte options) {
        sendWritePassword(DESTROY_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void writePasswordEASAFI(byte[] password) {
        sendWritePassword(EASAFI_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void writePasswordEASAFI(byte[] password, byte options) {
        sendWritePassword(EASAFI_PASSWORD_IDENTIFIER, password, options);
    }

    /** EAS alarm (0xA5) with the option flag: the mask length in bits, then the EAS ID mask. */
    @Override
    public byte[] easAlarm(byte options, byte maskLength, byte[] maskValue) {
        // The mask length and mask are sent whatever the option flag in options says.
        return sendCommand((byte) 0xA5, options, CustomModules.getUtility().append(maskLength, maskValue));
    }

    /** Fast inventory page read (0xB1): the pages from startPageNo, readLength + 1 of them. */
    @Override
    public byte[] fastInventoryPageRead(byte options, byte afi, byte maskLength, byte startPageNo,
                                        byte readLength, byte[] maskValue) {
        // This uses the same parameters as inventoryPageRead; only the command code differs. For
        // example, startPageNo 0 with readLength 3 reads pages 0 to 3.
        return sendCommand((byte) 0xB1, options,
                inventoryData(options, afi, maskLength, maskValue, startPageNo, readLength));
    }

    /** Inventory page read (0xB0): the pages from startPageNo, readLength + 1 of them. */
    @Override
    public byte[] inventoryPageRead(byte options, byte afi, byte maskLength, byte startPageNo,
                                    byte readLength, byte[] maskValue) {
        return sendCommand((byte) 0xB0, options,
                inventoryData(options, afi, maskLength, maskValue, startPageNo, readLength));
    }
}
