/*
 * FileSettings.fromByteArray splits a GetFileSettings answer into the common fields and hands the
 * rest to the subclass for that type. Byte 0 is the type code, byte 1 the option byte, and bytes 2
 * and 3 hold the four access nibbles. The subclasses are data, value, record or transaction MAC
 * settings. toByteArray goes the other way for the common part only, packing the mode and the four
 * nibbles into three bytes laid out like bytes 1 to 3 of that answer. The subclasses only hold
 * what their type adds and expose it through getters.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * File settings of the DESFire Light family: the file type, the communication mode and the access
 * rights (a key number 0x0 to 0xD, 0xE free access, 0xF never), then what each file type adds.
 * They are read from the answer of GetFileSettings and written as ChangeFileSettings sends them.
 */
public class MFPDESFireFile {

    /** The file types, in the order of their codes (00 to 05). */
    public enum FileType {
        /**
         * fromByteArray indexes values() with the type byte, so these constants must stay in code
         * order; adding or moving one shifts every file type that is read.
         */
        STANDARD_DATA_FILE, BACKUP_DATA_FILE, VALUE_FILE, LINEAR_RECORD_FILE, CYCLIC_RECORD_FILE, TRANSACTION_MAC_FILE
    }

    public static class FileSettings {
        private final FileType fileType;
        private final MFPCard.CommunicationMode communicationMode;
        /**
         * The four access fields are package visible and not final, unlike the type and mode, so
         * code in this package can change them after construction; fromByteArray fills each with
         * one nibble.
         */
        byte readAccess;
        byte writeAccess;
        byte readWriteAccess;
        byte changeAccess;

        public FileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode,
                            byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
            this.fileType = fileType;
            this.communicationMode = communicationMode;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
        }

        public FileType getFileType() {
            return fileType;
        }

        public MFPCard.CommunicationMode getCommunicationMode() {
            return communicationMode;
        }

        public byte getReadAccess() {
            return readAccess;
        }

        public byte getWriteAccess() {
            return writeAccess;
        }

        public byte getReadWriteAccess() {
            return readWriteAccess;
        }

        public byte getChangeAccess() {
            return changeAccess;
        }

        /** FileOption (the communication mode) and the two access-rights bytes. */
        public static byte[] toByteArray(FileSettings settings) {
            // Byte 1 puts read-write access in the high nibble and change access in the low one;
            // byte 2 puts read access high and write access low. Since & binds before |, only the
            // low nibble is masked. Example: read 1, write 2, read-write 3, change 0 give {mode,
            // 0x30, 0x12}, the same layout fromByteArray reads from bytes 2 and 3.
            return new byte[]{MFPCardHelper.getCommunicationCodeValue(settings.communicationMode),
                    (byte) (settings.readWriteAccess << 4 | settings.changeAccess & 0x0F),
                    (byte) (settings.readAccess << 4 | settings.writeAccess & 0x0F)};
        }

        /** The settings of the answer to GetFileSettings. */
        public static FileSettings fromByteArray(byte[] data) {
            // && binds before ||. Every answer needs 6 bytes and a type code of 0 to 5, and every
            // type but the transaction MAC file (code 5) needs a seventh byte. A type byte above
            // 0x7F reads as negative, and this test turns it into the response exception instead
            // of a bad array index.
            if (data == null || data.length < 6 || data[0] != 5 && data.length < 7 || data[0] < 0 || data[0] > 5) {
                throw new InvalidResponseLengthException(Error.INVALID_RESPONSE_RECEIVED);
            }
            FileType type = FileType.values()[data[0]];
            MFPCard.CommunicationMode mode = MFPCardHelper.getCommunicationModeForFile(data[1]);
            // The shift works on the sign-extended byte, so the mask is what keeps the high nibble
            // clean: 0xE0 is -32, -32 >> 4 is -2, and -2 & 0x0F is 0xE.
            byte read = (byte) (data[3] >> 4 & 0x0F);
            byte write = (byte) (data[3] & 0x0F);
            byte readWrite = (byte) (data[2] >> 4 & 0x0F);
            byte change = (byte) (data[2] & 0x0F);
            switch (type) {
                case STANDARD_DATA_FILE:
                case BACKUP_DATA_FILE:
                    // Data files carry the file size in bytes 4 to 6.
                    return new DataFileSettings(type, mode, read, write, readWrite, change, number(data, 4, 3));
                case VALUE_FILE:
                    // Value files hold the lower limit in bytes 4 to 7, the upper limit in 8 to 11
                    // and the limited credit value in 12 to 15. Byte 16 follows, with bit 0 for
                    // limited credit and bit 1 for free GetValue.
                    return new ValueFileSettings(mode, read, write, readWrite, change, number(data, 4, 4),
                            number(data, 8, 4), number(data, 12, 4), (data[16] & 1) != 0, (data[16] & 2) != 0);
                case TRANSACTION_MAC_FILE:
                    // In the option byte, bit 0x20 means a four-byte TMC limit follows at bytes 6
                    // to 9, and bit 0x10 excludes unauthenticated operations. The low two bits of
                    // byte 4 give the key type: only 2 maps to AES and anything else to null. Byte
                    // 5 is the key version.
                    byte[] limit = (data[1] & 0x20) != 0 ? Arrays.copyOfRange(data, 6, 10) : null;
                    return new TransactionMACFileSettings(mode, read, write, readWrite, change,
                            (data[4] & 3) == 2 ? MFPCard.KeyType.AES : null, data[5], (data[1] & 0x10) != 0, limit);
                default:
                    // Types 3 and 4, the linear and cyclic record files, land here: record size at
                    // bytes 4 to 6, the maximum count at 7 to 9 and the current count at 10 to 12.
                    return new RecordFileSettings(type, mode, read, write, readWrite, change, number(data, 4, 3),
                            number(data, 7, 3), number(data, 10, 3));
            }
        }

        private static int number(byte[] data, int offset, int length) {
            IUtility utility = CustomModules.getUtility();
            // Copies the slice and lets the shared utility turn it into an int, so the byte order
            // is whatever bytesToInt uses.
            return utility.bytesToInt(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    /** Standard and backup data files. */
    public static class DataFileSettings extends FileSettings {
        private final int fileSize;

        public DataFileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode, byte readAccess,
                                byte writeAccess, byte readWriteAccess, byte changeAccess, int fileSize) {
            super(fileType, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.fileSize = fileSize;
        }

        public int getFileSize() {
            return fileSize;
        }
    }

    public static class ValueFileSettings extends FileSettings {
        private final int lowerLimit;
        private final int upperLimit;
        private final int limitedCreditValue;
        private final boolean limitedCreditEnabled;
        private final boolean getValueEnabled;

        public ValueFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditEnabled, boolean getValueEnabled) {
            super(FileType.VALUE_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValue = limitedCreditValue;
            this.limitedCreditEnabled = limitedCreditEnabled;
            this.getValueEnabled = getValueEnabled;
        }

        public int getLowerLimit() {
            return lowerLimit;
        }

        public int getUpperLimit() {
            return upperLimit;
        }

        public int getLimitedCreditValue() {
            return limitedCreditValue;
        }

        public boolean isLimitedCreditEnabled() {
            return limitedCreditEnabled;
        }

        /** Whether GetValue is free of access rights. */
        public boolean isGetValueEnabled() {
            return getValueEnabled;
        }
    }

    /** Linear and cyclic record files. */
    public static class RecordFileSettings extends FileSettings {
        private final int recordSize;
        private final int maxNumberOfRecords;
        private final int currentNumberOfRecords;

        public RecordFileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode, byte readAccess,
                                  byte writeAccess, byte readWriteAccess, byte changeAccess, int recordSize,
                                  int maxNumberOfRecords, int currentNumberOfRecords) {
            super(fileType, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
        }

        public int getRecordSize() {
            return recordSize;
        }

        public int getMaxNumberOfRecords() {
            return maxNumberOfRecords;
        }

        public int getCurrentNumberOfRecords() {
            return currentNumberOfRecords;
        }
    }

    public static class TransactionMACFileSettings extends FileSettings {
        private final MFPCard.KeyType keyType;
        private final byte tmKeyVersion;
        private final boolean excludeUnAuthenticatedOp;
        private final byte[] tmcLimit;

        /** @param tmcLimit the transaction MAC counter limit (4 bytes), null for none */
        public TransactionMACFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess,
                                          byte writeAccess, byte readWriteAccess, byte changeAccess,
                                          MFPCard.KeyType keyType, byte tmKeyVersion,
                                          boolean excludeUnAuthenticatedOp, byte[] tmcLimit) {
            super(FileType.TRANSACTION_MAC_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.keyType = keyType;
            this.tmKeyVersion = tmKeyVersion;
            this.excludeUnAuthenticatedOp = excludeUnAuthenticatedOp;
            this.tmcLimit = tmcLimit;
        }

        public MFPCard.KeyType getKeyType() {
            return keyType;
        }

        public byte getTmKeyVersion() {
            return tmKeyVersion;
        }

        public boolean isExcludeUnAuthenticatedOpEnabled() {
            return excludeUnAuthenticatedOp;
        }

        /**
         * A null limit stands for a file without the TMC limit, which fromByteArray derives from
         * option bit 0x20.
         */
        public boolean isTMCLimitConfigEnabled() {
            return tmcLimit != null;
        }

        public byte[] getTMCLimit() {
            return tmcLimit;
        }
    }
}
