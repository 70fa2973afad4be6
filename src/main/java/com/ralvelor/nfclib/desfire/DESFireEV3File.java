/*
 * Holds the settings every EV3 file has, immutable once built, and packs them into the three bytes
 * the card's file commands carry. The outer class only namespaces the nested type and enum, and
 * the package-private constructors mean settings are only built inside this package.
 */
package com.ralvelor.nfclib.desfire;

/**
 * DESFire EV3 file settings: type, communication mode and access rights, which every file has.
 */
public class DESFireEV3File {

    public enum EV3FileType {
        DataStandard, DataBackup, RecordLinear, RecordCyclic, TransactionMac, Value
    }

    DESFireEV3File() {
    }

    public static class EV3FileSettings {
        final EV3FileType fileType;
        final IDESFireEV1.CommunicationType communicationType;
        /**
         * Each access right is a key-number nibble; only its low four bits reach the card.
         */
        final byte readAccess;
        final byte writeAccess;
        final byte readWriteAccess;
        final byte changeAccessRights;

        EV3FileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType communicationType, byte readAccess,
                        byte writeAccess, byte readWriteAccess, byte changeAccessRights) {
            this.fileType = fileType;
            this.communicationType = communicationType;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccessRights = changeAccessRights;
        }

        public EV3FileType getFileType() {
            return fileType;
        }

        public IDESFireEV1.CommunicationType getCommunicationType() {
            return communicationType;
        }

        public byte getWriteAccess() {
            return writeAccess;
        }

        public byte getChangeAccessRights() {
            return changeAccessRights;
        }

        /**
         * File option (communication mode: 00 plain, 01 MAC, 03 full) and access rights (RW | Change,
         * Read | Write), as CreateFile and ChangeFileSettings send them.
         */
        static byte[] toByteArray(EV3FileSettings settings) {
            IDESFireEV1.CommunicationType type = settings.communicationType;
            // Any communication type other than MACed or Enciphered, null included, encodes as
            // plain 00. Change and write are masked so their high bits cannot spill into the upper
            // nibble; for example, read 0x0E and write 0x00 give 0xE0.
            return new byte[]{(byte) (type == IDESFireEV1.CommunicationType.MACed ? 0x01
                    : type == IDESFireEV1.CommunicationType.Enciphered ? 0x03 : 0x00),
                    (byte) (settings.readWriteAccess << 4 | settings.changeAccessRights & 0x0F),
                    (byte) (settings.readAccess << 4 | settings.writeAccess & 0x0F)};
        }
    }
}
