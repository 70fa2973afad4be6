/*
 * Builds the settings objects for EV3-class files (standard and backup data, linear and cyclic
 * record, value and transaction MAC) and turns each into a byte array through a static
 * toByteArray. Each serializer starts from the bytes of the base EV3FileSettings serializer and
 * appends its own size, limit or key fields. It then ORs bits into the first byte for optional
 * features: additional access rights set 0x80, SDM sets 0x40 and file-level classic support sets
 * 0x20. The shared static utility that does the appending and integer encoding is assigned each
 * time a settings object is constructed. So a serializer handed a constructed instance always
 * finds it ready.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.tables.XorStringHolder;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

public class DESFireEV3CFile extends DESFireEV3File
{
    /**
     * Shared by every settings class here and set from CustomModules.getUtility() in the
     * EV3CFileSettings constructor, so it stays null until the first settings object is built.
     */
    private static IUtility mUtility = null;

    /**
     * Common base for all settings classes in this file; beyond EV3FileSettings, its only work is
     * refreshing the shared utility on each construction.
     */
    public static abstract class EV3CFileSettings extends DESFireEV3File.EV3FileSettings
    {
        EV3CFileSettings(DESFireEV3File.EV3FileType fileType, IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights)
        {
            super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            // Reassigned on every construction; each static toByteArray below except the
            // transaction MAC one depends on this having run.
            mUtility = CustomModules.getUtility();
        }
    }

    /**
     * Settings for data files: a fixed size plus optional additional access rights, with SDM and
     * classic-support options kept as mutable flags and offsets that are set after construction.
     */
    public static class EV3CDataFileSettings extends EV3CFileSettings
    {
        final int fileSize;
        final byte numberOfAdditionalAccessConditions;
        /**
         * Null means the file has no additional access rights; toByteArray tests this array, not
         * the count byte, to decide whether to emit that section.
         */
        final byte[] numberOfAdditionalAccessRights;

        /**
         * Defaults to false; only StdEV3CDataFileSettings.toByteArray turns it into a bit.
         */
        boolean isSDMEnabled;
        boolean isUIDMirroringEnabled;
        boolean isSDMReadCounterEnabled;
        boolean isSDMReadCounterLimitEnabled;
        boolean isSDMEncryptFileDataEnabled;
        byte[] sdmAccessRights;
        /**
         * The offsets, lengths, read counter limit and SDM access rights are stored as raw byte
         * arrays with no size check, and no toByteArray in this class writes them.
         */
        byte[] uidOffset;
        byte[] sdmReadCounterOffset;
        byte[] piccDataOffset;
        byte[] sdmMacInputOffset;
        byte[] sdmEncryptionOffset;
        byte[] sdmEncryptionLength;
        byte[] sdmMacOffset;
        byte[] sdmReadCounterLimit;
        boolean mifareClassicFileLevelSupport;

        EV3CDataFileSettings(DESFireEV3File.EV3FileType fileType, IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int fileSize, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            this.fileSize = fileSize;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        public int getFileSize()
        {
            return fileSize;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }

        public boolean isSDMEnabled()
        {
            return isSDMEnabled;
        }

        public void setSDMEnabled(boolean sdmEnabled)
        {
            isSDMEnabled = sdmEnabled;
        }

        public boolean isUIDMirroringEnabled()
        {
            return isUIDMirroringEnabled;
        }

        public void setUIDMirroringEnabled(boolean UIDMirroringEnabled)
        {
            isUIDMirroringEnabled = UIDMirroringEnabled;
        }

        public boolean isSDMReadCounterEnabled()
        {
            return isSDMReadCounterEnabled;
        }

        public void setSDMReadCounterEnabled(boolean SDMReadCounterEnabled)
        {
            isSDMReadCounterEnabled = SDMReadCounterEnabled;
        }

        public boolean isSDMReadCounterLimitEnabled()
        {
            return isSDMReadCounterLimitEnabled;
        }

        public void setSDMReadCounterLimitEnabled(boolean SDMReadCounterLimitEnabled)
        {
            isSDMReadCounterLimitEnabled = SDMReadCounterLimitEnabled;
        }

        public boolean isSDMEncryptFileDataEnabled()
        {
            return isSDMEncryptFileDataEnabled;
        }

        public void setSDMEncryptFileDataEnabled(boolean SDMEncryptFileDataEnabled)
        {
            isSDMEncryptFileDataEnabled = SDMEncryptFileDataEnabled;
        }

        public byte[] getSdmAccessRights()
        {
            return sdmAccessRights;
        }

        public void setSdmAccessRights(byte[] accessRights)
        {
            sdmAccessRights = accessRights;
        }

        public byte[] getUidOffset()
        {
            return uidOffset;
        }

        public void setUidOffset(byte[] uidOffset)
        {
            this.uidOffset = uidOffset;
        }

        public byte[] getSdmReadCounterOffset()
        {
            return sdmReadCounterOffset;
        }

        public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset)
        {
            this.sdmReadCounterOffset = sdmReadCounterOffset;
        }

        public byte[] getPiccDataOffset()
        {
            return piccDataOffset;
        }

        public void setPiccDataOffset(byte[] piccDataOffset)
        {
            this.piccDataOffset = piccDataOffset;
        }

        public byte[] getSdmMacInputOffset()
        {
            return sdmMacInputOffset;
        }

        public void setSdmMacInputOffset(byte[] sdmMacInputOffset)
        {
            this.sdmMacInputOffset = sdmMacInputOffset;
        }

        public byte[] getSdmEncryptionOffset()
        {
            return sdmEncryptionOffset;
        }

        public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset)
        {
            this.sdmEncryptionOffset = sdmEncryptionOffset;
        }

        public byte[] getSdmEncryptionLength()
        {
            return sdmEncryptionLength;
        }

        public void setSdmEncryptionLength(byte[] sdmEncryptionLength)
        {
            this.sdmEncryptionLength = sdmEncryptionLength;
        }

        public byte[] getSdmMacOffset()
        {
            return sdmMacOffset;
        }

        public void setSdmMacOffset(byte[] sdmMacOffset)
        {
            this.sdmMacOffset = sdmMacOffset;
        }

        public byte[] getSdmReadCounterLimit()
        {
            return sdmReadCounterLimit;
        }

        public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit)
        {
            this.sdmReadCounterLimit = sdmReadCounterLimit;
        }

        public boolean isMifareClassicFileLevelSupportEnabled()
        {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport)
        {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        /**
         * Writes the base bytes and then the size as 3 bytes from intToBytes;
         * EV3CFileSettings.toByteArray resolves to the static method inherited from
         * EV3FileSettings. Example: fileSize 32 with null rights gives the base bytes followed by
         * three size bytes. With rights [a, b] and count 2, bit 0x80 is set in byte 0, and 02, a,
         * b are appended after the size.
         */
        public static byte[] toByteArray(EV3CDataFileSettings settings)
        {
            byte[] bytes = mUtility.append(EV3CFileSettings.toByteArray(settings), mUtility.intToBytes(settings.fileSize, 3));
            // A non-null but empty array still sets 0x80 and appends the count byte with nothing
            // after it.
            if(settings.numberOfAdditionalAccessRights!=null)
            {
                bytes[0] |= 0x80;
                bytes = mUtility.append(bytes, new byte[]{settings.numberOfAdditionalAccessConditions}, settings.numberOfAdditionalAccessRights);
            }
            return bytes;
        }
    }

    /**
     * Standard data file settings; the short constructor passes count 0 and null rights, so no
     * additional-rights section is written.
     */
    public static class StdEV3CDataFileSettings extends EV3CDataFileSettings
    {
        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int fileSize)
        {
            super(DESFireEV3File.EV3FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, fileSize, (byte)0x00, null);
        }

        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int fileSize, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(DESFireEV3File.EV3FileType.DataStandard, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, fileSize, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Adds option bits on top of the parent's bytes; with extra rights, classic support and
         * SDM all on, byte 0 gains 0x80 | 0x20 | 0x40 = 0xE0.
         */
        public static byte[] toByteArray(StdEV3CDataFileSettings settings)
        {
            byte[] bytes = EV3CDataFileSettings.toByteArray(settings);
            if(settings.mifareClassicFileLevelSupport)
            {
                bytes[0] |= 0x20;
            }
            if(settings.isSDMEnabled)
            {
                bytes[0] |= 0x40;
            }
            return bytes;
        }
    }

    /**
     * Backup data file settings, serialized like standard ones except that the SDM flag never
     * becomes a bit.
     */
    public static class BackupEV3CDataFileSettings extends EV3CDataFileSettings
    {
        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int fileSize)
        {
            super(DESFireEV3File.EV3FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, fileSize, (byte)0x00, null);
        }


        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int fileSize, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(DESFireEV3File.EV3FileType.DataBackup, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, fileSize, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Only classic support adds a bit here (0x20); isSDMEnabled is ignored even when set.
         */
        public static byte[] toByteArray(BackupEV3CDataFileSettings settings)
        {
            byte[] bytes = EV3CDataFileSettings.toByteArray(settings);
            if(settings.mifareClassicFileLevelSupport)
            {
                bytes[0] |= 0x20;
            }
            return bytes;
        }
    }



    /**
     * Settings shared by linear and cyclic record files; every field is final and fixed at
     * construction.
     */
    public static class RecordFileSettings extends EV3CFileSettings
    {
        final int recordSize;
        final int maxNumberOfRecords;
        /**
         * Kept only for reading back through the getter; toByteArray does not write it.
         */
        final int currentNumberOfRecords;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        RecordFileSettings(DESFireEV3File.EV3FileType fileType, IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Appends record size and maximum record count, each as 3 bytes, after the base bytes,
         * then the optional rights section flagged by 0x80. Example: recordSize 16 and max 10 give
         * the base bytes, three bytes for 16, then three bytes for 10.
         */
        public static byte[] toByteArray(RecordFileSettings settings)
        {
            byte[] bytes = mUtility.append(EV3CFileSettings.toByteArray(settings), mUtility.intToBytes(settings.recordSize, 3), mUtility.intToBytes(settings.maxNumberOfRecords, 3));
            if(settings.numberOfAdditionalAccessRights!=null)
            {
                bytes[0] |= 0x80;
                bytes = mUtility.append(bytes, new byte[]{settings.numberOfAdditionalAccessConditions}, settings.numberOfAdditionalAccessRights);
            }
            return bytes;
        }

        public int getCurrentNumberOfRecords()
        {
            return currentNumberOfRecords;
        }

        public int getMaxNumberOfRecords()
        {
            return maxNumberOfRecords;
        }

        public int getRecordSize()
        {
            return recordSize;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }
    }

    /**
     * Linear record settings differ from cyclic ones only in the file type passed to the parent.
     */
    public static class LinearRecordFileSettings extends RecordFileSettings
    {
        public LinearRecordFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords)
        {
            super(DESFireEV3File.EV3FileType.RecordLinear, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte)0x00, null);
        }

        public LinearRecordFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(DESFireEV3File.EV3FileType.RecordLinear, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, recordSize, maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * Delegates unchanged; the parameter type accepts any RecordFileSettings, including a
         * cyclic one.
         */
        public static byte[] toByteArray(RecordFileSettings settings)
        {
            return RecordFileSettings.toByteArray(settings);
        }
    }

    public static class CyclicRecordFileSettings extends RecordFileSettings
    {
        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords)
        {
            super(DESFireEV3File.EV3FileType.RecordCyclic, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte)0x00, null);
        }

        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(DESFireEV3File.EV3FileType.RecordCyclic, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights, recordSize, maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        public static byte[] toByteArray(RecordFileSettings settings)
        {
            return  RecordFileSettings.toByteArray(settings);
        }
    }

    /**
     * Transaction MAC file settings: a key option, an optional key and a key version are
     * serialized, while the limit flag and limit value are only held on the object.
     */
    public static class EV3CTransactionMacFileSettings extends EV3CFileSettings
    {
        private boolean isTMCLimitEnabled;
        private byte[] tmcLimit;
        byte mTmKeyOption;
        byte[] mKey;
        byte mTmKeyVersion;

        // Counter state; odd parities route into deliberately faulting paths.
        public boolean isTMCLimitEnabled() {
            int state = buildState + 81;
            exchangeState = state % 128;
            if (state % 2 != 0) {
                boolean enabled = isTMCLimitEnabled;
                int length = ((Object[]) null).length;
                return enabled;
            }
            return isTMCLimitEnabled;
        }

        public void setTMCLimitEnabled(boolean tmcLimitEnabled) {
            int state = exchangeState + 73;
            int nextState = state % 128;
            buildState = nextState;
            this.isTMCLimitEnabled = tmcLimitEnabled;
            nextState += 25;
            exchangeState = nextState % 128;
            if (nextState % 2 != 0) {
                ((EV3CTransactionMacFileSettings) null).superHashCode();
            }
        }

        public byte[] getTmcLimit() {
            int state = buildState;
            int nextState = state + 125;
            exchangeState = nextState % 128;
            byte[] limit = this.tmcLimit;
            if (nextState % 2 != 0) {
                int fault = 20 / 0;
            }
            state += 3;
            exchangeState = state % 128;
            return limit;
        }

        public void setTmcLimit(byte[] tmcLimit) {
            int state = buildState + 63;
            int nextState = state % 128;
            exchangeState = nextState;
            this.tmcLimit = tmcLimit;
            nextState += 37;
            buildState = nextState % 128;
        }

        /**
         * The key defaults to an empty array, so toByteArray puts the version byte straight after
         * the key option.
         */
        public EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, byte tmKeyOption, byte tmKeyVersion) {
            super(DESFireEV3File.EV3FileType.TransactionMac, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            mTmKeyOption = tmKeyOption;
            mTmKeyVersion = tmKeyVersion;
            mKey = new byte[0];
        }

        /**
         * Rejects a null key with UsageException; any non-null array, empty included, is accepted
         * with no length check.
         */
        public EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, byte tmKeyOption, byte[] key, byte tmKeyVersion) {
            super(DESFireEV3File.EV3FileType.TransactionMac, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            mTmKeyOption = tmKeyOption;
            mTmKeyVersion = tmKeyVersion;
            mKey = key;
            if (mKey == null) {
                throw new UsageException(decodeString((android.os.Process.getThreadPriority(0) + 20 >> 6) + 52,
                        ExpandableListView.getPackedPositionChild(0L) + 1, (char) (51809 - Color.argb(0, 0, 0, 0)))
                        .intern());
            }
        }

        /**
         * Casts its argument to EV3CTransactionMacFileSettings, so passing any other settings type
         * throws ClassCastException. The output is the base bytes, then the key option, the key
         * bytes and the key version. Example: an empty key gives the base bytes, the option byte
         * and the version byte. Fetches the utility from CustomModules directly rather than
         * through the shared field.
         */
        public static byte[] toByteArray(EV3CFileSettings settings) {
            int state = buildState + 109;
            exchangeState = state % 128;
            EV3CTransactionMacFileSettings tm = (EV3CTransactionMacFileSettings) settings;
            byte[] bytes = CustomModules.getUtility().append(EV3FileSettings.toByteArray(settings), new byte[]{tm.mTmKeyOption});
            byte[] append = CustomModules.getUtility().append(bytes, tm.mKey, new byte[]{tm.mTmKeyVersion});
            int nextState = exchangeState + 111;
            buildState = nextState % 128;
            if (nextState % 2 == 0) {
                ((EV3CTransactionMacFileSettings) null).superHashCode();
            }
            return append;
        }

        private static char[] encodedChars = {};
        private static long xorKey = -3510636605699340252L;
        private static int exchangeState = 0;
        private static int buildState = 1;

        // Decodes an XOR-masked string from encodedChars.
        private static String decodeString(int length, int offset, char key) {
            if (encodedChars.length == 0) return "";
            String str;
            synchronized (XorStringHolder.lock) {
                char[] chars = new char[length];
                XorStringHolder.seq = 0;
                while (XorStringHolder.seq < length) {
                    chars[XorStringHolder.seq] = (char) (int) (encodedChars[XorStringHolder.seq + offset] ^ XorStringHolder.seq * xorKey ^ key);
                    XorStringHolder.seq++;
                }
                str = new String(chars);
            }
            return str;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    /**
     * Value file settings: limits, an initial value and two option flags, with optional additional
     * access rights and a mutable classic-support flag.
     */
    public static class ValueFileSettings extends EV3CFileSettings
    {
        final int lowerLimit;
        final int upperLimit;
        final boolean limitedCreditValueEnabled;
        final int initialValue;
        final boolean getFreeValueEnabled;

        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        /**
         * Unlike the other fields it is not final: it defaults to false and can change after
         * construction.
         */
        boolean mifareClassicFileLevelSupport;

        public ValueFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int lowerLimit, int upperLimit, int initialValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled)
        {
            super(DESFireEV3File.EV3FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            // No additional rights: count 0 and a null array, so toByteArray skips that section.
            this.numberOfAdditionalAccessConditions = 0;
            this.numberOfAdditionalAccessRights = null;
        }

        public ValueFileSettings(IDESFireEV1.CommunicationType communicationType, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccessRights, int lowerLimit, int upperLimit, int initialValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights)
        {
            super(DESFireEV3File.EV3FileType.Value, communicationType, readAccess, writeAccess, readWriteAccess, changeAccessRights);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Packs two flags into one options byte: limited credit is 0x01 and free value is 0x02, so
         * both on gives 0x03 and neither gives 0x00. The lower limit, upper limit and initial
         * value follow the base bytes as 4 bytes each, then the options byte, then the optional
         * rights section.
         */
        public static byte[] toByteArray(ValueFileSettings settings)
        {
            byte options = 0;
            if(settings.limitedCreditValueEnabled)
            {
                options |= 0x01;
            }
            if(settings.getFreeValueEnabled)
            {
                options |= 0x02;
            }
            byte[] bytes = mUtility.append(EV3CFileSettings.toByteArray(settings), mUtility.intToBytes(settings.lowerLimit, 4), mUtility.intToBytes(settings.upperLimit, 4), mUtility.intToBytes(settings.initialValue, 4), new byte[]{options});
            if(settings.numberOfAdditionalAccessRights!=null)
            {
                bytes[0] |= 0x80;
                bytes = mUtility.append(bytes, new byte[]{settings.numberOfAdditionalAccessConditions}, settings.numberOfAdditionalAccessRights);
            }
            // Applied after the rights section; both steps only OR bits into byte 0, so the order
            // of the two blocks does not change the result.
            if(settings.mifareClassicFileLevelSupport)
            {
                bytes[0] |= 0x20;
            }
            return bytes;
        }

        public boolean isMifareClassicFileLevelSupportEnabled()
        {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport)
        {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        public byte getNumberOfAdditionalAccessConditions()
        {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights()
        {
            return numberOfAdditionalAccessRights;
        }

        public boolean isLimitedCreditValueEnabled()
        {
            return limitedCreditValueEnabled;
        }

        public boolean isGetFreeValueEnabled()
        {
            return getFreeValueEnabled;
        }

        public int getUpperLimit()
        {
            return upperLimit;
        }

        public int getLowerLimit()
        {
            return lowerLimit;
        }

        public int getInitialValue()
        {
            return initialValue;
        }
    }
}
