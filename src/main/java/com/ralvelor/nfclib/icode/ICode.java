package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Base of the ICODE cards: builds each ISO 15693 request (flags, command code, the manufacturer
 * code for NXP's custom commands, the UID when addressed, the parameters), sends it and returns the
 * data of the answer. An answer with the error flag set raises a PICCException.
 */
abstract class ICode implements IICode {
    /** IC manufacturer code of NXP, sent after the code of every custom command (0xA0 to 0xDF). */
    static final byte NXP_MANUFACTURER_CODE = 0x04;
    /** Flags of the deprecated forms: addressed. */
    static final byte ADDRESSED = 0x20;

    CustomModules modules;
    CardType cardType;
    int noOfBlocks;
    int blockSize;

    ICode(CustomModules modules) {
        this.modules = modules;
    }

    /**
     * The session is created from the modules before every exchange and then fetched. The request
     * is built as flags, command code, then the parameters.
     */
    final byte[] sendCommand(byte cmdCode, byte flags, byte[] data) {
        ReaderSession.create(modules);
        ReaderSession session = ReaderSession.getInstance();
        byte[] uid = ByteHelper.checkedBytes(flags, session.getUid());
        // The code is masked to unsigned so that 0xA5 compares as 165, not -91.
        int code = cmdCode & 0xFF;
        // Custom commands put the manufacturer code before the UID. For example, an addressed EAS
        // alarm is 0x20, 0xA5, 0x04, then the UID.
        boolean custom = code >= 0xA0 && code <= 0xDF;
        byte[] parameters = CustomModules.getUtility().append(custom ? new byte[]{NXP_MANUFACTURER_CODE} : null, uid, data);
        return ApduTransceiver.transceive(session.getTransceive(), new ApduCommand(flags, cmdCode, parameters)).getData();
    }

    @Override
    public int getBlocksize() {
        return blockSize;
    }

    @Override
    public int getNumBlocks() {
        return noOfBlocks;
    }

    /** Inventory (0x01). The options carry the inventory flag; the answer is the DSFID and the UID. */
    @Override
    public byte[] inventory(byte options, byte afi, byte maskLength, byte[] maskValue) {
        // Only the inventory commands build their parameters through inventoryData.
        return sendCommand((byte) 0x01, options, inventoryData(options, afi, maskLength, maskValue));
    }

    /**
     * Parameters of the inventory commands: the AFI when the AFI flag (0x10) is set, the mask length
     * in bits, the mask, then the command's own parameters.
     */
    static byte[] inventoryData(byte options, byte afi, byte maskLength, byte[] maskValue, byte... tail) {
        // Without the AFI flag the afi argument is not sent at all.
        boolean withAfi = (options & 0x10) != 0;
        return CustomModules.getUtility().append(withAfi ? new byte[]{afi} : null, new byte[]{maskLength}, maskValue, tail);
    }

    @Override
    public byte[] easAlarm(byte options) {
        return sendCommand((byte) 0xA5, options, new byte[0]);
    }

    @Override
    @Deprecated
    public byte[] easAlarm() {
        // ADDRESSED sets only the 0x20 flag.
        return easAlarm(ADDRESSED);
    }

    @Override
    public void lockEAS(byte options) {
        sendCommand((byte) 0xA4, options, new byte[0]);
    }

    @Override
    @Deprecated
    public void lockEAS() {
        lockEAS(ADDRESSED);
    }

    @Override
    public void lockDSFID(byte options) {
        sendCommand((byte) 0x2A, options, new byte[0]);
    }

    @Override
    public void lockAFI(byte options) {
        sendCommand((byte) 0x28, options, new byte[0]);
    }

    @Override
    public void resetEAS(byte options) {
        sendCommand((byte) 0xA3, options, new byte[0]);
    }

    @Override
    @Deprecated
    public void resetEAS() {
        resetEAS(ADDRESSED);
    }

    @Override
    public void setEAS(byte options) {
        sendCommand((byte) 0xA2, options, new byte[0]);
    }

    @Override
    public void writeAFI(byte options, byte value) {
        sendCommand((byte) 0x27, options, new byte[]{value});
    }

    @Override
    public byte[] lockBlock(byte block, byte options) {
        return sendCommand((byte) 0x22, options, new byte[]{block});
    }

    @Override
    public void writeDSFID(byte options, byte dsfid) {
        sendCommand((byte) 0x29, options, new byte[]{dsfid});
    }

    @Override
    public void resetToReady(byte options) {
        sendCommand((byte) 0x26, options, new byte[0]);
    }

    /** Stay quiet (0x02): the card never answers it, so no answer is no error. */
    @Override
    public void stayQuiet(byte options) {
        // The UsageException catch must stay first. It is a subclass of NxpNfcLibException and
        // would otherwise be swallowed. Any other library exception, including a PICC error, is
        // taken as the card going quiet.
        try {
            sendCommand((byte) 0x02, options, new byte[0]);
        } catch (UsageException e) {
            throw e;
        } catch (NxpNfcLibException noAnswer) {
            // the card went quiet
        }
    }

    @Override
    public void select(byte options) {
        sendCommand((byte) 0x25, options, new byte[0]);
    }

    /** No card exchange is known for it. */
    @Override
    public void clear() {
        throw new NotSupportedException("clear");
    }
}
