package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * The DESFire EV3 card: EV2 plus application and file management with the EV3 settings classes,
 * file counters, proximity check, DAM keys and SDM MAC checks (DESFire EV2/EV3 data sheets, AN10922,
 * AN12196). Commands run through MIFAREPrimeCommandController: in an EV2 session they are MACed, and
 * the answers too. Identifiers given as ISO file identifiers are most significant byte first, as
 * SELECT takes them; the frames carry them least significant byte first.
 */
class DESFireEV3 extends DESFireEV2 implements IDESFireEV3 {
    /** Label and fixed part of SV2, the vector of the SDM MAC session key (AN12196). */
    private static final byte[] SDM_MAC_LABEL = {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80};

    /**
     * The modules go to DESFireEV2, which keeps them as modulesObj; aes() draws its cipher from
     * there.
     */
    DESFireEV3(CustomModules customModules) {
        super(customModules);
    }

    /**
     * The instruction passes through getProperFrameCommand before sending. commandMode governs the
     * command and responseMode the answer, so the two can differ, as getFileCounters and
     * transaction MAC file creation need.
     */
    private byte[] command(byte ins, byte[] header, byte[] data, MFPCard.CommunicationMode commandMode,
                   MFPCard.CommunicationMode responseMode) {
        return (byte[]) execute(new DESFireNativeCommand(getProperFrameCommand(ins), header, data, commandMode,
                responseMode));
    }

    /**
     * This is this class's default: the command and its answer are both MACed.
     */
    private byte[] command(byte ins, byte[] header, byte[] data) {
        return command(ins, header, data, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC);
    }

    static NotSupportedException notSupported() {
        return new NotSupportedException(Error.COMMAND_NOT_SUPPORTED);
    }

    /**
     * Turns an identifier given most significant byte first into frame order, so E1 10 becomes 10
     * E1. The clone leaves the caller's array untouched, and null stays null so an absent
     * identifier passes through.
     */
    private static byte[] reversed(byte[] isoId) {
        return isoId == null ? null : CustomModules.getUtility().reverseBytes(isoId.clone());
    }

    /**
     * An application identifier is exactly three bytes.
     */
    private static void validateApplicationId(byte[] appId) {
        if (appId == null || appId.length != 3) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
    }

    /**
     * Either identifier may be null. A given file identifier must be exactly 2 bytes, and a given
     * DF name 1 to 16 bytes.
     */
    private static void validateIsoIdentifiers(byte[] isoFileId, byte[] isoDFName) {
        if (isoFileId != null && isoFileId.length != 2) {
            throw new UsageException(Error.INVALID_ISOFileID);
        }
        if (isoDFName != null && (isoDFName.length == 0 || isoDFName.length > 16)) {
            throw new UsageException(Error.INVALID_DFNAME_LENGTH);
        }
    }

    /**
     * Creates the application with no ISO file identifier and no DF name.
     */
    @Override
    public void createApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings) {
        createApplication(appId, appKeySettings, null, null);
    }

    /** CreateApplication (CA): AID, key settings, then the ISO file identifier and DF name if given. */
    @Override
    public void createApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings, byte[] isoDFName,
                                  byte[] isoFileId) {
        validateApplicationId(appId);
        validateIsoIdentifiers(isoFileId, isoDFName);
        if (appKeySettings == null) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        byte[] keySettings = appKeySettings.toByteArray();
        if (isoFileId != null) {
            // Bit 20 of the second key settings byte is set only when an ISO file identifier is
            // given, so the flag and the identifier in the frame always go together.
            keySettings[1] |= 0x20;
        }
        // The data goes in this order: AID, key settings, the file identifier reversed to least
        // significant byte first, then the DF name.
        command(DESFireCommandSet.CMD_CREATE_APP, null,
                CustomModules.getUtility().append(appId, keySettings, reversed(isoFileId), isoDFName));
    }

    @Override
    public void deleteApplication(int applicationId, IKeyData key, KeyType keyType) {
        // The int becomes three bytes in the order intToBytes gives.
        deleteApplication(CustomModules.getUtility().intToBytes(applicationId, 3), key, keyType);
    }

    /**
     * DeleteApplication (DA) at the PICC level. With a key, the PICC level is selected and the PICC
     * master key (key 0) authenticated with it first; without one, the current session serves.
     */
    @Override
    public void deleteApplication(byte[] applicationId, IKeyData key, KeyType keyType) {
        validateApplicationId(applicationId);
        if (key != null) {
            // Only AES-128 keys are accepted, as authenticateEV2First runs here.
            if (keyType != KeyType.AES128) {
                throw new UsageException(Error.INVALID_KEYDATA);
            }
            // The PICC level is selected first, so key 0 in the authentication below is the PICC
            // master key rather than an application key.
            isoSelectFile(true, (byte) 0, true, null);
            authenticateEV2First(0, key);
        }
        command(DESFireCommandSet.CMD_DELETE_APP, null, applicationId);
    }

    @Override
    public void createFile(int fileNo, DESFireEV3File.EV3FileSettings fsettings) {
        createFile(fileNo, null, fsettings);
    }

    /**
     * CreateStdDataFile (CD), CreateBackupDataFile (CB), CreateLinearRecordFile (C1) and
     * CreateCyclicRecordFile (C0): file number, ISO file identifier if given, then the settings;
     * CreateValueFile (CC): no ISO identifier; CreateTransactionMACFile (CE): the key and its version
     * go enciphered.
     */
    @Override
    public void createFile(int fileNo, byte[] isoFileId, DESFireEV3File.EV3FileSettings fileSettings) {
        // Only the file number is checked here; offset and length are passed as 0.
        ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
        validateIsoIdentifiers(isoFileId, null);
        if (fileSettings == null) {
            throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
        }
        // The settings are converted before any card traffic, so an unknown settings class fails
        // without sending anything.
        byte[] settings = fileSettingsBytes(fileSettings);
        IUtility utility = CustomModules.getUtility();
        // The header holds the file number, then the ISO identifier least significant byte first
        // when one is given.
        byte[] header = utility.append(new byte[]{(byte) fileNo}, reversed(isoFileId));
        DESFireEV3File.EV3FileType type = fileSettings.getFileType();
        // Only the standard, backup, linear and cyclic files take an ISO identifier.
        if (type != DESFireEV3File.EV3FileType.Value && type != DESFireEV3File.EV3FileType.TransactionMac) {
            command(type == DESFireEV3File.EV3FileType.DataStandard ? DESFireCommandSet.CMD_CREATE_DATA_FILE
                    : type == DESFireEV3File.EV3FileType.DataBackup ? DESFireCommandSet.CMD_CREATE_BACKUP_FILE
                    : type == DESFireEV3File.EV3FileType.RecordLinear ? DESFireCommandSet.CMD_CREATE_LINEAR_FILE
                    : DESFireCommandSet.CMD_CREATE_CYCLIC_FILE, header, settings);
            return;
        }
        // Value and transaction MAC files refuse an ISO identifier before anything is sent.
        if (isoFileId != null) {
            throw new UsageException(Error.INVALID_ISOFileID);
        }
        if (type == DESFireEV3File.EV3FileType.Value) {
            command(DESFireCommandSet.CMD_CREATE_VALUE_FILE, header, settings);
            return;
        }
        // The first four settings bytes join the plain header. The remaining bytes, the key and
        // its version per the method comment, are the data sent enciphered, and the answer is only
        // MACed.
        command(DESFireCommandSet.CMD_CREATE_TRANSACTION_FILE, utility.append(header, Arrays.copyOf(settings, 4)),
                Arrays.copyOfRange(settings, 4, settings.length), MFPCard.CommunicationMode.Encrypted,
                MFPCard.CommunicationMode.MAC);
    }

    /** The settings as file creation sends them, by the settings' class. */
    static byte[] fileSettingsBytes(DESFireEV3File.EV3FileSettings settings) {
        // The settings classes are tested in this order; a class that matches none of them is
        // refused with INVALID_FILE_TYPE.
        if (settings instanceof DESFireEV3CFile.StdEV3CDataFileSettings) {
            return DESFireEV3CFile.StdEV3CDataFileSettings.toByteArray((DESFireEV3CFile.StdEV3CDataFileSettings) settings);
        }
        if (settings instanceof DESFireEV3CFile.BackupEV3CDataFileSettings) {
            return DESFireEV3CFile.BackupEV3CDataFileSettings.toByteArray(
                    (DESFireEV3CFile.BackupEV3CDataFileSettings) settings);
        }
        if (settings instanceof DESFireEV3CFile.RecordFileSettings) {
            return DESFireEV3CFile.RecordFileSettings.toByteArray((DESFireEV3CFile.RecordFileSettings) settings);
        }
        if (settings instanceof DESFireEV3CFile.ValueFileSettings) {
            return DESFireEV3CFile.ValueFileSettings.toByteArray((DESFireEV3CFile.ValueFileSettings) settings);
        }
        if (settings instanceof DESFireEV3CFile.EV3CTransactionMacFileSettings) {
            return DESFireEV3CFile.EV3CTransactionMacFileSettings.toByteArray((DESFireEV3CFile.EV3CFileSettings) settings);
        }
        throw new UsageException(Error.INVALID_FILE_TYPE);
    }

    /** GetFileSettings (F5). */
    @Override
    public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileNo) {
        // The command header is the file number alone, and the answer is MACed.
        ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
        return fileSettings(command(DESFireCommandSet.CMD_GET_FILE_SETTINGS, new byte[]{(byte) fileNo}, null));
    }

    /**
     * The GetFileSettings answer: file type, file option, access rights, then by type the file size
     * (3); lower and upper limit, limited credit value (4 each) and value options; record size,
     * maximum and current number of records (3 each); transaction MAC key option and version; then
     * the additional access rights when the option's bit 80 is set. The card does not report a value
     * file's initial value (0 here).
     */
    static DESFireEV3CFile.EV3CFileSettings fileSettings(byte[] answer) {
        // Six bytes is the shortest answer, the transaction MAC file's: type, option, two rights
        // bytes, key option and version.
        if (answer == null || answer.length < 6) {
            throw new com.ralvelor.nfclib.exceptions.InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        IUtility utility = CustomModules.getUtility();
        // The low two bits of the file option give the mode: 1 is MAC, 3 is full, and 0 or 2 is
        // plain.
        IDESFireEV1.CommunicationType type = (answer[1] & 3) == 1 ? IDESFireEV1.CommunicationType.MACed
                : (answer[1] & 3) == 3 ? IDESFireEV1.CommunicationType.Enciphered : IDESFireEV1.CommunicationType.Plain;
        // The mask clears the sign extension. For answer[2] = E0, the byte is -32; shifted right
        // by 4 it is -2, and masked it is 0E.
        byte readWrite = (byte) (answer[2] >> 4 & 0x0F);
        byte change = (byte) (answer[2] & 0x0F);
        byte read = (byte) (answer[3] >> 4 & 0x0F);
        byte write = (byte) (answer[3] & 0x0F);
        // This is where the additional access rights start for each type: value 17 (4 + 4 + 4 + 4
        // + 1), records 13 (4 + 3 × 3), transaction MAC 6, data 7 (4 + 3).
        int end = answer[0] == 2 ? 17 : answer[0] == 3 || answer[0] == 4 ? 13 : answer[0] == 5 ? 6 : 7;
        byte count = 0;
        byte[] rights = null;
        // Bit 80 of the option announces the rights count, then count pairs of 2 bytes. They are
        // read only if the answer reaches past end.
        if ((answer[1] & 0x80) != 0 && answer.length > end) {
            count = answer[end];
            rights = Arrays.copyOfRange(answer, end + 1, end + 1 + 2 * count);
        }
        // Bit 20 of the option is MIFARE Classic file-level support. Bit 40, read for data files
        // only, is SDM.
        boolean classic = (answer[1] & 0x20) != 0;
        switch (answer[0]) {
            case 0:
            case 1: {
                int size = utility.bytesToInt(Arrays.copyOfRange(answer, 4, 7));
                DESFireEV3CFile.EV3CDataFileSettings data = answer[0] == 0
                        ? new DESFireEV3CFile.StdEV3CDataFileSettings(type, read, write, readWrite, change, size, count, rights)
                        : new DESFireEV3CFile.BackupEV3CDataFileSettings(type, read, write, readWrite, change, size, count, rights);
                data.setSDMEnabled((answer[1] & 0x40) != 0);
                data.setMifareClassicFileLevelSupport(classic);
                return data;
            }
            case 2: {
                // The lower and upper limits sit at 4 and 8. Bits 1 and 2 of the value options
                // byte at 16 give the two flags that follow the initial value.
                DESFireEV3CFile.ValueFileSettings value = new DESFireEV3CFile.ValueFileSettings(type, read, write,
                        readWrite, change, utility.bytesToInt(Arrays.copyOfRange(answer, 4, 8)),
                        utility.bytesToInt(Arrays.copyOfRange(answer, 8, 12)), 0, (answer[16] & 1) != 0,
                        (answer[16] & 2) != 0, count, rights);
                value.setMifareClassicFileLevelSupport(classic);
                return value;
            }
            case 3:
            case 4: {
                int recordSize = utility.bytesToInt(Arrays.copyOfRange(answer, 4, 7));
                int maxRecords = utility.bytesToInt(Arrays.copyOfRange(answer, 7, 10));
                int records = utility.bytesToInt(Arrays.copyOfRange(answer, 10, 13));
                return answer[0] == 3
                        ? new DESFireEV3CFile.LinearRecordFileSettings(type, read, write, readWrite, change, recordSize,
                        maxRecords, records, count, rights)
                        : new DESFireEV3CFile.CyclicRecordFileSettings(type, read, write, readWrite, change, recordSize,
                        maxRecords, records, count, rights);
            }
            case 5:
                // The key option and key version are at 4 and 5.
                return new DESFireEV3CFile.EV3CTransactionMacFileSettings(type, read, write, readWrite, change,
                        answer[4], answer[5]);
            default:
                throw new UsageException(Error.INVALID_FILE_TYPE);
        }
    }

    /**
     * ChangeFileSettings (5F): file option and access rights, enciphered unless the file's change right
     * is free.
     */
    @Override
    public void changeDESFireEV3FileSettings(int fileNo, DESFireEV3File.EV3FileSettings fsettings) {
        if (fsettings == null) {
            throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
        }
        // The current settings are read first. A change right of E (free) sends the command plain;
        // any other change right sends it enciphered with a MACed answer.
        boolean free = getDESFireEV3FileSettings(fileNo).getChangeAccessRights() == 0x0E;
        command(DESFireCommandSet.CMD_CHG_FILE_SETTINGS, new byte[]{(byte) fileNo},
                DESFireEV3File.EV3FileSettings.toByteArray(fsettings),
                free ? MFPCard.CommunicationMode.Plain : MFPCard.CommunicationMode.Encrypted,
                free ? MFPCard.CommunicationMode.Plain : MFPCard.CommunicationMode.MAC);
    }

    /** GetFileCounters (F6): the SDM read counter (3 bytes) and two reserved bytes, in full mode. */
    @Override
    public byte[] getFileCounters(int fileNo) {
        ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
        // The command is MACed and the answer comes enciphered (full mode).
        return command(DESFireCommandSet.CMD_GET_FILE_COUNTERS, new byte[]{(byte) fileNo}, null,
                MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.Encrypted);
    }

    /**
     * Formats the card as an NFC Forum Type 4 Tag (T4T specification, AN11004): the NDEF application
     * (AID 000001, DF name D2760000850101, ISO identifier E110, one AES key, free file management),
     * its capability container file (1, E103, 15 bytes) and NDEF file (2, E104, 256 bytes, empty),
     * both free to read and write, and the capability container for a 256-byte NDEF file. The
     * PICC level's key settings may ask for an authentication first.
     */
    @Override
    public void formatT4T() {
        EV3ApplicationKeySettings settings = new EV3ApplicationKeySettings.Builder().setMaxNumberOfApplicationKeys(1)
                .setKeyTypeOfApplicationKeys(KeyType.AES128).setAuthenticationRequiredForFileManagement(false).build();
        // The AID 000001 is written least significant byte first. The ISO identifier E110 is given
        // most significant byte first, and createApplication reverses it.
        createApplication(new byte[]{0x01, 0x00, 0x00}, settings, DESFireLightImpl.NDEF_APPLICATION, new byte[]{(byte) 0xE1, 0x10});
        // The new application is selected by its DF name, so that the two files below are created
        // inside it.
        isoSelectFile(false, (byte) 0x04, true, DESFireLightImpl.NDEF_APPLICATION);
        // This file is 15 bytes, the length the capability container written below has.
        createFile(1, new byte[]{(byte) 0xE1, 0x03}, new DESFireEV3CFile.StdEV3CDataFileSettings(
                IDESFireEV1.CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, 15));
        createFile(2, new byte[]{(byte) 0xE1, 0x04}, new DESFireEV3CFile.StdEV3CDataFileSettings(
                IDESFireEV1.CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, 256));
        // UPDATE BINARY writes to the selected file, so E103 must be selected first.
        isoSelectFile(false, (byte) 0x00, true, new byte[]{(byte) 0xE1, 0x03});
        // The APDU is CLA 00, UPDATE BINARY, offset 00 00, then Lc 0F for the 15 container bytes.
        isoExchange(CustomModules.getUtility().append(new byte[]{0x00, DESFireCommandSet.CMD_ISO_UPDATE_BINARY,
                0x00, 0x00, 0x0F}, DESFireLightImpl.capabilityContainer(256)));
    }

    @Override
    public void proximityCheckEV3(IKeyData key, int keyNo) {
        throw notSupported();
    }

    /** The DAM MAC needs EncK and the MAC, which no parameter carries: see generateMISmartAppMAC. */
    @Override
    public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings keySettings,
                                         MISmartApplicationSettings qrSettings, byte[] isoDFName, byte[] isoFileId) {
        throw notSupported();
    }

    @Override
    public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings keySettings,
                                         MISmartApplicationSettings qrSettings, byte[] isoDFName, byte[] isoFileId,
                                         byte[] isoChallenge, byte[] bank1Extension) {
        throw notSupported();
    }

    /**
     * This overload sends neither a challenge nor an extension.
     */
    @Override
    public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings keySettings,
                                        MISmartApplicationSettings qrSettings, byte[] isoDFName, IKeyData key,
                                        KeyType keyType) {
        return generateMISmartAppMAC(appId, keySettings, qrSettings, isoDFName, key, keyType, null, null);
    }

    /**
     * MACt (the odd bytes of the AES-CMAC) under the DAM MAC key over CreateDelegatedApplication's code
     * (C9), AID, DAM slot number, slot version, quota limit, key settings and DF name, then the
     * challenge and extension if given.
     */
    @Override
    public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings keySettings,
                                        MISmartApplicationSettings qrSettings, byte[] isoDFName, IKeyData key,
                                        KeyType keyType, byte[] isoChallenge, byte[] bank1Extension) {
        validateApplicationId(appId);
        validateIsoIdentifiers(null, isoDFName);
        if (key == null || keyType != KeyType.AES128 || keySettings == null || qrSettings == null) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        byte[] message = CustomModules.getUtility().append(new byte[]{DESFireCommandSet.CMD_CREATE_DELEGATE_APP},
                appId, qrSettings.getDamSlotNo(), new byte[]{qrSettings.getDamSlotVersion()},
                qrSettings.getQuotaLimit(), keySettings.toByteArray(), isoDFName, isoChallenge, bank1Extension);
        // The 16-byte CMAC is cut down to its 8 odd bytes.
        return CryptoUtil.truncateMAC(aes().getNISTCMAC(key, message));
    }

    /**
     * AES-128 key diversification of AN10922: CMAC(K, 01 || M), M 16 to 31 bytes (the message then
     * fills two blocks, with CMAC's padding where it is short, as the note pads it).
     */
    @Override
    public IKeyData getDerivedNXPDAMKey(IKeyData mciKey, byte[] diversificationInput) {
        // With the 01 prefix, the message is 17 to 32 bytes, so it always takes two AES blocks. 32
        // bytes fills the second block exactly; anything shorter is padded.
        if (mciKey == null || diversificationInput == null || diversificationInput.length < 16
                || diversificationInput.length > 31) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        ICryptoGram aes = aes();
        // The CMAC itself becomes the diversified key.
        return aes.getKeyInfo(aes.getNISTCMAC(mciKey, CustomModules.getUtility().append((byte) 0x01, diversificationInput)));
    }

    /**
     * SDM MAC (AN12196): the session key is CMAC(K, 3C C3 00 01 00 80 || ssm), ssm being the UID and
     * SDM read counter; the MAC is MACt under it over the bytes from the MAC input offset to the MAC,
     * messageToEncrypt then cipherText.
     */
    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] key, byte[] ssm, byte[] messageToEncrypt,
                                                              byte[] cipherText, byte[] currentMAC) {
        if (key == null || key.length != 16 || ssm == null || currentMAC == null) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        IUtility utility = CustomModules.getUtility();
        ICryptoGram aes = aes();
        // The SV2 vector is the 6-byte label plus ssm. A 7-byte UID with a 3-byte counter makes it
        // 16 bytes, one AES block.
        IKeyData sessionKey = aes.getKeyInfo(aes.getNISTCMAC(aes.getKeyInfo(key), utility.append(SDM_MAC_LABEL, ssm)));
        // Arrays.equals compares the lengths too, so only an 8-byte currentMAC can match.
        return Arrays.equals(CryptoUtil.truncateMAC(aes.getNISTCMAC(sessionKey, utility.append(messageToEncrypt, cipherText))),
                currentMAC);
    }

    /**
     * This is AES in CBC mode from the configured crypto module; all the CMACs here are computed
     * through it.
     */
    private ICryptoGram aes() {
        return modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }
}
