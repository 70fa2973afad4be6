/*
 * Adds the SLI-S commands to the SLI-L ones: setting, writing and locking the read and write
 * passwords, protecting a page and locking that protection, reading block protection status, and
 * switching to 64-bit password mode. Each form that takes options passes the caller's flags to
 * sendCommand or to an inherited password sender. Each deprecated form without options calls the
 * same path with the addressed flag 0x20. Passwords given to the set methods go through the
 * inherited setPassword, which XORs them with a fresh random number before sending.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * Commands that ICODE SLI-S adds to SLI-L: the read and write passwords, page protection and its
 * status, the 64-bit password mode.
 */
abstract class ICodeSBase extends ICodeLBase implements IICodeSCommon {

    ICodeSBase(CustomModules modules) {
        super(modules);
    }

    @Override
    public void setPasswordRead(byte[] password, byte options) {
        // getRandomNumber runs first with these same options, and its answer is XORed into the
        // password before sendSetPassword sends it.
        setPassword(READ_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void setPasswordRead(byte[] password) {
        setPassword(READ_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void setPasswordWrite(byte[] password, byte options) {
        setPassword(WRITE_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void setPasswordWrite(byte[] password) {
        setPassword(WRITE_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void writePasswordRead(byte[] password, byte options) {
        // Unlike setPasswordRead, this passes the password to sendWritePassword as given, with no
        // XOR applied here.
        sendWritePassword(READ_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void writePasswordRead(byte[] password) {
        sendWritePassword(READ_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void writePasswordWrite(byte[] password, byte options) {
        sendWritePassword(WRITE_PASSWORD_IDENTIFIER, password, options);
    }

    @Override
    @Deprecated
    public void writePasswordWrite(byte[] password) {
        sendWritePassword(WRITE_PASSWORD_IDENTIFIER, password);
    }

    @Override
    public void lockPasswordRead(byte options) {
        sendLockPassword(READ_PASSWORD_IDENTIFIER, options);
    }

    @Override
    @Deprecated
    public void lockPasswordRead() {
        sendLockPassword(READ_PASSWORD_IDENTIFIER);
    }

    @Override
    public void lockPasswordWrite(byte options) {
        sendLockPassword(WRITE_PASSWORD_IDENTIFIER, options);
    }

    @Override
    @Deprecated
    public void lockPasswordWrite() {
        sendLockPassword(WRITE_PASSWORD_IDENTIFIER);
    }

    /** Protect page (0xB6): the page number and its protection status. */
    @Override
    public void protectPage(byte pageNo, byte options, byte dataAccessRights) {
        // The parameters go out as the page number, then the access rights, after the flags, the
        // command code and the NXP manufacturer code.
        sendCommand((byte) 0xB6, options, new byte[]{pageNo, dataAccessRights});
    }

    @Override
    @Deprecated
    public void protectPage(byte pageNo, byte dataAccessRights) {
        // In this form the options fall between the page and the rights in the argument list, so
        // the arguments are reordered before the call.
        protectPage(pageNo, ADDRESSED, dataAccessRights);
    }

    @Override
    public byte[] lockPageProtectionCondition(byte options, byte pageToLock) {
        // 0xB7 lies in 0xA0 to 0xDF, so sendCommand puts manufacturer code 0x04 before the page
        // number; the answer's data is returned unchanged.
        return sendCommand((byte) 0xB7, options, new byte[]{pageToLock});
    }

    @Override
    @Deprecated
    public byte[] lockPageProtectionCondition(byte pageToLock) {
        return lockPageProtectionCondition(ADDRESSED, pageToLock);
    }

    /**
     * Get multiple block protection status (0xB8): the first block and the number of blocks less
     * one; the answer holds one status byte a block.
     */
    @Override
    public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo, byte options) {
        // The card takes a block count less one: blocks 4 to 7 send 04 03 and get back four status
        // bytes. Each cast keeps only the low byte of its int.
        return sendCommand((byte) 0xB8, options, new byte[]{(byte) firstBlockNo, (byte) (lastBlockNo - firstBlockNo)});
    }

    @Override
    @Deprecated
    public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo) {
        return getMultipleBlockProtectionStatus(firstBlockNo, lastBlockNo, ADDRESSED);
    }

    @Override
    public void sixtyFourBitPasswordProtection(byte options) {
        // No parameters besides the manufacturer code, which sendCommand adds because 0xBB is a
        // custom code.
        sendCommand((byte) 0xBB, options, new byte[0]);
    }

    @Override
    @Deprecated
    public void sixtyFourBitPasswordProtection() {
        sixtyFourBitPasswordProtection(ADDRESSED);
    }
}
