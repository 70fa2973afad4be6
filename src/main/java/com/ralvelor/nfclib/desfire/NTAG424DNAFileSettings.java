package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * File settings of an NTAG 424 DNA file: those every file has, and its secure dynamic messaging
 * (SDM) settings as the NTAG 424 DNA data sheet gives them. SDMOptions: UID mirroring (0x80),
 * SDMReadCtr (0x40), SDMReadCtrLimit (0x20), SDMENCFileData (0x10), ASCII encoding (0x01, always
 * on). SDMAccessRights, as the card sends them: [0] RFU | SDMCtrRet, [1] SDMMetaRead | SDMFileRead
 * (a key number 0x0 to 0x4, 0xE free, 0xF none). Then the 3-byte offsets that these call for, in
 * this order: UIDOffset and SDMReadCtrOffset (plain mirroring, SDMMetaRead 0xE), PICCDataOffset
 * (enciphered PICC data, SDMMetaRead a key), SDMMACInputOffset, SDMENCOffset and SDMENCLength (with
 * SDMENCFileData), SDMMACOffset (these with an SDMFileRead key), SDMReadCtrLimit.
 */
public class NTAG424DNAFileSettings extends MFPDESFireFile.FileSettings {
    /**
     * Indexes into sdmOffsets, in the order the card sends and takes the offsets; presentOffsets
     * uses the same order.
     */
    private static final int UID_OFFSET = 0, READ_COUNTER_OFFSET = 1, PICC_DATA_OFFSET = 2, MAC_INPUT_OFFSET = 3,
            ENCRYPTION_OFFSET = 4, ENCRYPTION_LENGTH = 5, MAC_OFFSET = 6, READ_COUNTER_LIMIT = 7;

    private boolean sdmEnabled;
    private boolean uidMirroringEnabled;
    private boolean sdmReadCounterEnabled;
    private boolean sdmReadCounterLimitEnabled;
    private boolean sdmEncryptFileDataEnabled;
    /**
     * The default 0xFF 0xFF means no key for any SDM right. presentOffsets then calls only for the
     * read counter limit, and only if that option is set.
     */
    private byte[] sdmAccessRights = {(byte) 0xFF, (byte) 0xFF};
    /**
     * Offsets that are not present stay 0.
     */
    private final int[] sdmOffsets = new int[8];

    public NTAG424DNAFileSettings(MFPDESFireFile.FileType fileType, MFPCard.CommunicationMode communicationMode,
                            byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        super(fileType, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    /** The settings of the answer to GetFileSettings. */
    NTAG424DNAFileSettings(byte[] data) {
        this(MFPDESFireFile.FileSettings.fromByteArray(data), data);
    }

    private NTAG424DNAFileSettings(MFPDESFireFile.FileSettings settings, byte[] data) {
        this(settings.getFileType(), settings.getCommunicationMode(), settings.getReadAccess(),
                settings.getWriteAccess(), settings.getReadWriteAccess(), settings.getChangeAccess());
        // data[1] is the file option; its bit 6 is the SDM flag. With it clear, nothing past the
        // common settings is read.
        sdmEnabled = (data[1] & 0x40) != 0;
        if (!sdmEnabled) {
            return;
        }
        // SDMOptions is at index 7 and the two SDMAccessRights bytes at 8 and 9. Both must be set
        // before presentOffsets is called below.
        setSDMOptions(data[7]);
        sdmAccessRights = Arrays.copyOfRange(data, 8, 10);
        // Only present offsets take 3 bytes each. For example, with UID and counter mirroring,
        // SDMMetaRead 0xE and SDMFileRead 0xF, UIDOffset is 10 to 12 and SDMReadCtrOffset is 13 to
        // 15.
        int position = 10;
        boolean[] present = presentOffsets();
        for (int i = 0; i < present.length; i++) {
            if (present[i]) {
                sdmOffsets[i] = CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, position, position + 3));
                position += 3;
            }
        }
    }

    /** SDMOptions as the card codes them. */
    byte getSDMOptions() {
        // Bit 0x01 is always set. For example, UID mirroring plus read counter gives 0xC1.
        return (byte) ((uidMirroringEnabled ? 0x80 : 0) | (sdmReadCounterEnabled ? 0x40 : 0)
                | (sdmReadCounterLimitEnabled ? 0x20 : 0) | (sdmEncryptFileDataEnabled ? 0x10 : 0) | 0x01);
    }

    private void setSDMOptions(byte options) {
        uidMirroringEnabled = (options & 0x80) != 0;
        sdmReadCounterEnabled = (options & 0x40) != 0;
        sdmReadCounterLimitEnabled = (options & 0x20) != 0;
        sdmEncryptFileDataEnabled = (options & 0x10) != 0;
    }

    /** Which of the eight offsets the SDM options and access rights call for, in the card's order. */
    boolean[] presentOffsets() {
        // The mask undoes the sign extension of the byte shift: 0xE1 gives 0xE.
        int metaRead = sdmAccessRights[1] >> 4 & 0x0F;
        boolean fileRead = (sdmAccessRights[1] & 0x0F) != 0x0F;
        // PICCDataOffset needs SDMMetaRead to be a key (0x0 to 0x4). The UID and counter offsets
        // need it to be 0xE. Any other value leaves all three out.
        return new boolean[]{uidMirroringEnabled && metaRead == 0x0E, sdmReadCounterEnabled && metaRead == 0x0E,
                metaRead <= 4, fileRead, fileRead && sdmEncryptFileDataEnabled, fileRead && sdmEncryptFileDataEnabled,
                fileRead, sdmReadCounterLimitEnabled};
    }

    int[] getSDMOffsets() {
        // A copy, so callers cannot change the stored offsets.
        return sdmOffsets.clone();
    }

    public boolean isSDMEnabled() {
        return sdmEnabled;
    }

    public void setSDMEnabled(boolean sdmEnabled) {
        // This does not touch the options, rights or offsets; they stay as they were while SDM is
        // off.
        this.sdmEnabled = sdmEnabled;
    }

    public boolean isUIDMirroringEnabled() {
        return uidMirroringEnabled;
    }

    public void setUIDMirroringEnabled(boolean uidMirroringEnabled) {
        this.uidMirroringEnabled = uidMirroringEnabled;
    }

    public boolean isSDMReadCounterEnabled() {
        return sdmReadCounterEnabled;
    }

    public void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) {
        this.sdmReadCounterEnabled = sdmReadCounterEnabled;
    }

    public boolean isSDMReadCounterLimitEnabled() {
        return sdmReadCounterLimitEnabled;
    }

    public void setSDMReadCounterLimitEnabled(boolean sdmReadCounterLimitEnabled) {
        this.sdmReadCounterLimitEnabled = sdmReadCounterLimitEnabled;
    }

    public boolean isSDMEncryptFileDataEnabled() {
        return sdmEncryptFileDataEnabled;
    }

    public void setSDMEncryptFileDataEnabled(boolean sdmEncryptFileDataEnabled) {
        this.sdmEncryptFileDataEnabled = sdmEncryptFileDataEnabled;
    }

    public byte[] getSdmAccessRights() {
        return sdmAccessRights.clone();
    }

    /** @param sdmMetaRead, sdmFileRead, sdmCounterRetrieval a key number 0x0 to 0x4, 0xE free, 0xF none */
    public void setSdmAccessRights(byte sdmMetaRead, byte sdmFileRead, byte sdmCounterRetrieval) {
        // The high nibble of [0] is forced to 0xF. For example, meta read 0xE, file read 0x1 and
        // counter 0xE give {0xFE, 0xE1}. Only the low nibble of each argument survives.
        sdmAccessRights = new byte[]{(byte) (0xF0 | sdmCounterRetrieval & 0x0F), (byte) (sdmMetaRead << 4 | sdmFileRead & 0x0F)};
    }

    public int getUidOffset() {
        return sdmOffsets[UID_OFFSET];
    }

    public void setUidOffset(int uidOffset) {
        sdmOffsets[UID_OFFSET] = uidOffset;
    }

    public int getSdmReadCounterOffset() {
        return sdmOffsets[READ_COUNTER_OFFSET];
    }

    public void setSdmReadCounterOffset(int sdmReadCounterOffset) {
        sdmOffsets[READ_COUNTER_OFFSET] = sdmReadCounterOffset;
    }

    public int getPiccDataOffset() {
        return sdmOffsets[PICC_DATA_OFFSET];
    }

    public void setPiccDataOffset(int piccDataOffset) {
        sdmOffsets[PICC_DATA_OFFSET] = piccDataOffset;
    }

    public int getSdmMacInputOffset() {
        return sdmOffsets[MAC_INPUT_OFFSET];
    }

    public void setSdmMacInputOffset(int sdmMacInputOffset) {
        sdmOffsets[MAC_INPUT_OFFSET] = sdmMacInputOffset;
    }

    public int getSdmEncryptionOffset() {
        return sdmOffsets[ENCRYPTION_OFFSET];
    }

    public void setSdmEncryptionOffset(int sdmEncryptionOffset) {
        sdmOffsets[ENCRYPTION_OFFSET] = sdmEncryptionOffset;
    }

    public int getSdmEncryptionLength() {
        return sdmOffsets[ENCRYPTION_LENGTH];
    }

    public void setSdmEncryptionLength(int sdmEncryptionLength) {
        sdmOffsets[ENCRYPTION_LENGTH] = sdmEncryptionLength;
    }

    public int getSdmMacOffset() {
        return sdmOffsets[MAC_OFFSET];
    }

    public void setSdmMacOffset(int sdmMacOffset) {
        sdmOffsets[MAC_OFFSET] = sdmMacOffset;
    }

    public int getSdmReadCounterLimit() {
        return sdmOffsets[READ_COUNTER_LIMIT];
    }

    public void setSdmReadCounterLimit(int sdmReadCounterLimit) {
        // This slot holds the limit value itself, not an offset, but it is sent as the same 3-byte
        // field.
        sdmOffsets[READ_COUNTER_LIMIT] = sdmReadCounterLimit;
    }
}
