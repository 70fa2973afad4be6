package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The DESFire Light card. Each operation runs its command through MIFAREPrimeCommandController;
 * authentication is EV2 with AES keys, or LRP once the card is set to it.
 */
class DESFireLightImpl implements IDESFireLight {
	/** The NFC Forum NDEF application's DF name, and the files that formatT4T makes its CC and NDEF files. */
	static final byte[] NDEF_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
	/**
	 * These are the file numbers, not ISO identifiers: file 00 becomes the capability container
	 * and file 04 the NDEF file.
	 */
	private static final byte CC_FILE = 0x00, NDEF_FILE = 0x04;

	private final CustomModules modules;
	/**
	 * This holds the key of the last authenticateLRPFirst that returned; authenticateLRPNonFirst
	 * reuses it.
	 */
	private byte[] lrpKey;

	DESFireLightImpl(CustomModules customModules) {
		modules = customModules;
		// The command controller is one shared instance; it is started with this object's modules.
		MIFAREPrimeCommandController.INS.start(customModules);
	}

	/**
	 * This is static so that static helpers such as setConfiguration and fileSettingsData can send
	 * commands. Callers cast the result to what each command returns.
	 */
	static Object execute(IMIFAREPrimeCommand command) {
		return MIFAREPrimeCommandController.INS.executeCommand(command);
	}

	/**
	 * The settings are read from the card, and any file other than a value file is refused before
	 * the value command is sent.
	 */
	private MFPDESFireFile.ValueFileSettings valueFileSettings(int fileNo) {
		MFPDESFireFile.FileSettings settings = getFileSettings(fileNo);
		if (!(settings instanceof MFPDESFireFile.ValueFileSettings)) {
			throw new UsageException(Error.WRONG_FILE_TYPE_VAL_EXPECTED);
		}
		return (MFPDESFireFile.ValueFileSettings) settings;
	}

	/**
	 * Zero passes; only negative amounts are refused.
	 */
	private static void validateAmount(int value) {
		if (value < 0) {
			throw new UsageException(Error.NEGATIVE_NUMBER);
		}
	}

	@Override
	public void authenticateEV2NonFirst(int keyNo, IKeyData key) {
		new MFPAuthenticateEV2(modules.getCrypto()).authenticate(false, keyNo, key, null);
	}

	@Override
	public void authenticateEV2First(int keyNo, IKeyData key, byte[] readerRandomNumber) {
		new MFPAuthenticateEV2(modules.getCrypto()).authenticate(true, keyNo, key, readerRandomNumber);
	}

	/**
	 * @param readerRandomNumber the reader's random number (16 bytes), null for a fresh one; the key is
	 *                           the one of the last authenticateLRPFirst
	 */
	@Override
	public void authenticateLRPNonFirst(int keyNo, byte[] readerRandomNumber) {
		// The NonFirst authentication needs a key from an earlier authenticateLRPFirst on this
		// object.
		if (lrpKey == null) {
			throw new UsageException(Error.ERROR_IN_NONFIRST_AUTH);
		}
		new MFPAuthenticateLRP(modules.getCrypto()).authenticate(false, keyNo, lrpKey, readerRandomNumber);
	}

	/** @param readerRandomNumber the reader's random number (16 bytes), null for a fresh one */
	@Override
	public void authenticateLRPFirst(int keyNo, byte[] key, byte[] readerRandomNumber) {
		new MFPAuthenticateLRP(modules.getCrypto()).authenticate(true, keyNo, key, readerRandomNumber);
		// The key is stored only once authentication has returned, so a failed first
		// authentication keeps the previous key. The clone keeps later changes to the caller's
		// array out.
		lrpKey = key.clone();
	}

	@Override
	public IReader getReader() {
		return new MFPGetUID(modules).getReader();
	}

	@Override
	public byte[] getCardUID() {
		return (byte[]) execute(new MFPGetCardUIDCommand());
	}

	@Override
	public byte getKeyVersion(int keyNo) {
		return (Byte) execute(new MFPGetKeyVersionCommand((byte) keyNo));
	}

	@Override
	public byte[] getVersion() {
		return (byte[]) execute(new MFPGetVersionCommand());
	}

	/** SetConfiguration with the option (first byte) and data that MFPSetConfigDataHelper built. */
	static void setConfiguration(byte[] optionAndData) {
		// The array needs at least the option byte; everything after it is the data.
		execute(new MFPSetConfigurationCommand(optionAndData[0], Arrays.copyOfRange(optionAndData, 1, optionAndData.length)));
	}

	@Override
	public void setHardwareConfiguration(MFPCard.HardwareOption hardwareConfiguration) {
		if (hardwareConfiguration == null) {
			throw new UsageException(Error.INVALID_PARAMS);
		}
		setConfiguration(MFPSetConfigDataHelper.generateHardwareConfigData(hardwareConfiguration));
	}

	/**
	 * @param enableLrp true switches the card to LRP secure messaging (it cannot go back)
	 * @param capabilitySetting the two capability bytes PDCap2.5 and PDCap2.6
	 */
	@Override
	public void setCapabilityData(boolean enableLrp, byte[] capabilitySetting) {
		// The capability data is exactly two bytes.
		if (capabilitySetting == null || capabilitySetting.length != 2) {
			throw new UsageException(Error.INVALID_PARAMS);
		}
		execute(new DESFireLightSetCapabilityDataCommand(enableLrp, capabilitySetting));
	}

	/**
	 * @param dfName the application's new ISO DF name (1 to 16 bytes)
	 * @param isoFileId its new ISO file identifier (2 bytes, least significant first), or null to keep it
	 */
	@Override
	public void setApplicationDFName(byte[] dfName, byte[] isoFileId) {
		if (dfName == null || dfName.length == 0 || dfName.length > 16) {
			throw new UsageException(Error.INVALID_DFNAME_LENGTH);
		}
		if (isoFileId != null && isoFileId.length != 2) {
			throw new UsageException(Error.INVALID_FILEID_LENGTH);
		}
		execute(new DESFireLightSetDFNameConfigurationCommand(dfName, isoFileId));
	}

	@Override
	public void setSecureMessagingConfig(boolean secureMessagingConfig) {
		setConfiguration(MFPSetConfigDataHelper.generateSecureMessagingConfig(secureMessagingConfig));
	}

	@Override
	public byte[] getFileIDs() {
		return (byte[]) execute(new DESFireNativeCommand(DESFireCommandSet.CMD_GET_FIDS, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC));
	}

	@Override
	public byte[] getISOFileIDs() {
		return (byte[]) execute(new DESFireNativeCommand(DESFireCommandSet.CMD_GET_ISO_FIDS, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC));
	}

	@Override
	public void setFailedAuthenticationCounterConfiguration(boolean fac, int noAttempts, int timer) {
		setConfiguration(MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(fac, noAttempts, timer));
	}

	@Override
	public void setConfigRenameFile(FileRenamingConfigurationStructure renamingStructure)
			throws UnsupportedEncodingException {
		setConfiguration(MFPSetConfigDataHelper.generateSetConfigDataForRenameFile(renamingStructure));
	}

	@Override
	public void setValueFileConfiguration(ValueFileConfigurationStructure structure) {
		setConfiguration(MFPSetConfigDataHelper.generateSetConfigDataForValueFile(structure));
	}

	/** @param ats the whole ATS, from its length byte TL on */
	@Override
	public void setUserATS(byte[] ats) {
		// TL counts the whole ATS, itself included, so a 5-byte ATS starts with 05. At least TL
		// and one more byte are required.
		if (ats == null || ats.length < 2 || ats[0] != ats.length) {
			throw new UsageException(Error.INVALID_PARAMS);
		}
		execute(new MFPSetUserATSCommand(ats));
	}

	@Override
	public void setUserSAK(byte sak1, byte sak2) {
		execute(new MFPSetUserSAKCommand(sak1, sak2));
	}

	@Override
	public void setPICCConfiguration(boolean useRandomID, MFPCard.RandomIDType randomIDType) throws UnsupportedEncodingException {
		setConfiguration(MFPSetConfigDataHelper.generatePICCConfiguration(useRandomID, randomIDType));
	}

	@Override
	public byte[] deleteTransactionMACFile(int transactionMACFileNo) {
		// Only the file number is checked.
		ParameterValidator.validateFileOffsetAndLength(transactionMACFileNo, 0, 0);
		return (byte[]) execute(new MFPDeleteTransactionMacFileCommand(transactionMACFileNo));
	}

	/** @param transactionMACKey the transaction MAC key (16 bytes) */
	@Override
	public void createTransactionMACFile(int transactionMACFileNo, MFPDESFireFile.TransactionMACFileSettings settings,
			byte[] transactionMACKey) {
		ParameterValidator.validateFileOffsetAndLength(transactionMACFileNo, 0, 0);
		if (settings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		if (transactionMACKey == null || transactionMACKey.length != 16) {
			throw new UsageException(Error.INVALID_KEY_LENGTH_16_BYTES);
		}
		execute(new MFPCreateTransactionMacFileCommand(transactionMACFileNo, settings, transactionMACKey));
	}

	@Override
	public void changeFileSettings(int fileNo, MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		// The command receives the card's current settings next to the new ones, which costs one
		// extra read first.
		execute(new MFPChangeFileSettings(fileNo, fileSettings, getFileSettings(fileNo)));
	}

	@Override
	public MFPDESFireFile.FileSettings getFileSettings(int fileNo) {
		return MFPDESFireFile.FileSettings.fromByteArray(fileSettingsData(fileNo));
	}

	/** The answer to GetFileSettings. */
	static byte[] fileSettingsData(int fileNo) {
		ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
		return (byte[]) execute(new MFPGetFileSettings(fileNo));
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data, MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		execute(new MFPWriteDataCommand(fileNo, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess()));
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
		return (byte[]) execute(new MFPReadDataCommand((byte) fileNo, offset, length, fileSettings));
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		// The settings are read from the card first, and their mode and rights decide how the
		// write is sent.
		writeData(fileNo, offset, data, getFileSettings(fileNo));
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyType) {
		// keyNo stands for both the write right and the read-write right.
		execute(new MFPWriteDataCommand(fileNo, offset, data, commMode, keyNo, keyNo));
	}

	/** @param offset the offset in the record */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data, MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		execute(new MFPWriteDataCommand(DESFireCommandSet.CMD_WRITE_RECORD_L4_CHAINING, -1, fileNo, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess()));
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion) {
		// keyNo stands for both the read right and the read-write right.
		return (byte[]) execute(new MFPReadDataCommand((byte) fileNo, offset, length, commMode, keyNo, keyNo, keyVersion));
	}

	@Override
	public int getValue(int fileNo) {
		// Reading the settings refuses a non-value file and gives the command the file's mode and
		// rights.
		return (Integer) execute(new MFPGetValueCommand((byte) fileNo, valueFileSettings(fileNo)));
	}

	@Override
	public void credit(int fileNo, int value) {
		// The amount is checked before the settings are read, so a negative value fails without
		// any card traffic.
		validateAmount(value);
		execute(new DESFireLightCreditOperationCommand((byte) fileNo, value, valueFileSettings(fileNo)));
	}

	@Override
	public void limitedCredit(int fileNo, int value) {
		validateAmount(value);
		execute(new DESFireLightLimitedCreditOperationCommand((byte) fileNo, value, valueFileSettings(fileNo)));
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		return readData(fileNo, offset, length, getFileSettings(fileNo));
	}

	@Override
	public void debit(int fileNo, int value) {
		validateAmount(value);
		execute(new DESFireLightDebitOperationCommand((byte) fileNo, value, valueFileSettings(fileNo)));
	}

	@Override
	public byte[] readSignature() {
		return (byte[]) execute(new MFPReadSignatureCommand());
	}

	@Override
	public void clearRecordFile(int fileNo) {
		clearRecordFile(fileNo, getFileSettings(fileNo));
	}

	@Override
	public void clearRecordFile(int fileNo, MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
		execute(new MFPClearRecordFileCommand(fileNo, fileSettings.getCommunicationMode(), fileSettings.getReadAccess(),
				fileSettings.getReadWriteAccess(), fileSettings.getWriteAccess()));
	}

	/**
	 * @param key the key's current value; not needed to change the key the session is authenticated with
	 */
	@Override
	public void changeKey(int keyNo, byte[] key, byte[] newKey, byte keyVersion) {
		ParameterValidator.validateGetKeyVersionKeyNumber(keyNo);
		// && binds before ||. newKey must always be 16 bytes; the current key may be null only for
		// key 0, and for any other key it must be 16 bytes.
		if (newKey == null || newKey.length != 16 || keyNo != 0 && (key == null || key.length != 16)) {
			throw new UsageException(Error.INVALID_KEY_LENGTH_16_BYTES);
		}
		execute(new MFPChangeKeyCommand(keyNo, key, newKey, keyVersion));
	}

	@Override
	public void isoUpdateBinary(byte[] fileNo, int offset, byte[] data) {
		execute(new MFPUpdateBinaryCommand(fileNo, offset, data));
	}

	@Override
	public byte[] isoReadBinary(int offset, int length) {
		// A null file identifier reads the currently selected file.
		return (byte[]) execute(new MFPReadBinaryCommand(null, offset, length));
	}

	@Override
	public byte[] isoReadBinary(byte[] fileNo, int offset, int length) {
		return (byte[]) execute(new MFPReadBinaryCommand(fileNo, offset, length));
	}

	/**
	 * UpdateRecord changes the newest record (record number 0) of the file.
	 *
	 * @param fileNo the file number
	 * @param offset the offset in the record
	 * @param lenOfData how many bytes of data are written
	 */
	@Override
	public void updateRecord(int fileNo, int offset, int lenOfData, byte[] data) {
		updateRecord(fileNo, offset, lenOfData, data, getFileSettings(fileNo));
	}

	@Override
	public byte[] isoSelectApplicationOrFile(byte[] fileID) {
		// The identifier is exactly 2 bytes.
		if (fileID == null || fileID.length != 2) {
			throw new UsageException(Error.INVALID_FILEID_LENGTH);
		}
		return (byte[]) execute(new MFPSelectApplicationOrFileCommand(fileID));
	}

	@Override
	public void abortTransaction() {
		execute(new DESFireNativeCommand(DESFireCommandSet.CMD_ABORT_TRANSACTION, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC));
	}

	/**
	 * @param enableRollback true for the transaction MAC counter and value (4 + 8 bytes) in the answer
	 */
	@Override
	public byte[] commitTransaction(boolean enableRollback) {
		// The single header byte is 1 when the rollback data is asked for, 0 otherwise.
		return (byte[]) execute(new DESFireNativeCommand(DESFireCommandSet.CMD_COMMIT_TRANSACTION,
				new byte[]{(byte) (enableRollback ? 1 : 0)}, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC));
	}

	/** @param offset the newest record to read (0 the newest); length the number of records, 0 for all */
	@Override
	public byte[] readRecords(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		return (byte[]) execute(new MFPReadRecordsCommand(fileNo, offset, length, fileSettings.getCommunicationMode(),
				fileSettings.getReadAccess(), fileSettings.getReadWriteAccess()));
	}

	@Override
	public byte[] readRecords(int fileNo, int offset, int length) {
		return readRecords(fileNo, offset, length, getFileSettings(fileNo));
	}

	@Override
	public byte[] readRecords(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion) {
		// keyNo stands for both the read right and the read-write right.
		return (byte[]) execute(new MFPReadRecordsCommand(fileNo, offset, length, commMode, keyNo, keyNo));
	}

	@Override
	public void updateRecord(int fileNo, int offset, int lenOfData, byte[] data,
			MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings == null) {
			throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
		}
		// Record number 0 is the newest record. Only the first lenOfData bytes of data are sent.
		execute(new MFPWriteDataCommand(DESFireCommandSet.CMD_UPDATE_RECORD_L4_CHAINING, 0, fileNo, offset, record(data, lenOfData),
				fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess()));
	}

	/**
	 * length runs from 0 to data.length, and 0 gives an empty record. With 10 bytes of data and
	 * length 4, the first 4 bytes are kept.
	 */
	private static byte[] record(byte[] data, int length) {
		if (data == null || length < 0 || length > data.length) {
			throw new UsageException(Error.LENGTH_OUT_OF_RANGE);
		}
		return Arrays.copyOf(data, length);
	}

	@Override
	public void updateRecord(int fileNo, int offset, int lenOfData, byte[] data, MFPCard.CommunicationMode commMode,
			byte keyNo, byte keyVersion) {
		execute(new MFPWriteDataCommand(DESFireCommandSet.CMD_UPDATE_RECORD_L4_CHAINING, 0, fileNo, offset, record(data, lenOfData), commMode, keyNo, keyNo));
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data) {
		writeRecord(fileNo, offset, data, getFileSettings(fileNo));
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion) {
		execute(new MFPWriteDataCommand(DESFireCommandSet.CMD_WRITE_RECORD_L4_CHAINING, -1, fileNo, offset, data, commMode, keyNo, keyNo));
	}

	@Override
	public void clearRecordFile(int fileNo, MFPCard.CommunicationMode commMode, byte keyNo, byte keyVersion) {
		ParameterValidator.validateFileOffsetAndLength(fileNo, 0, 0);
		// keyNo stands for all three access rights.
		execute(new MFPClearRecordFileCommand(fileNo, commMode, keyNo, keyNo, keyNo));
	}

	/**
	 * @param readerId the reader ID (16 bytes) for the transaction MAC
	 * @return the reader ID of the last transaction, enciphered under SesTMENCKey
	 */
	@Override
	public byte[] commitReaderId(byte[] readerId) {
		if (readerId == null || readerId.length != 16) {
			throw new UsageException(Error.INVALID_PARAMS);
		}
		return (byte[]) execute(new MFPCommitReaderIdCommand(readerId));
	}

	/** Selects the PICC level: the master file, 3F00 (identifiers go least significant byte first). */
	@Override
	public void isoSelectPICC() {
		// 3F00 is sent as 00 3F, least significant byte first.
		execute(new MFPSelectApplicationOrFileCommand(new byte[]{0x00, 0x3F}));
	}

	@Override
	public byte[] isoSelectApplicationByDFName(byte[] dfName) {
		if (dfName == null || dfName.length == 0 || dfName.length > 16) {
			throw new UsageException(Error.INVALID_DFNAME_LENGTH);
		}
		return (byte[]) execute(new MFPSelectApplicationByDFName(dfName));
	}

	/**
	 * Whether the card is an NFC Forum Type 4 tag: the NDEF application (DF name D2 76 00 00 85 01 01)
	 * answers, and its capability container (E103) names mapping version 2 or 3 and an NDEF file.
	 * The NDEF application stays selected.
	 */
	@Override
	public boolean isT4T() {
		try {
			isoSelectApplicationByDFName(NDEF_APPLICATION);
			// E103 is sent as 03 E1, least significant byte first.
			isoSelectApplicationOrFile(new byte[]{0x03, (byte) 0xE1});
			byte[] cc = isoReadBinary(0, 15);
			// The high nibble of byte 2 is the major mapping version, and byte 7 must be the NDEF
			// file control tag 04. Only a card error counts as not a T4T; any other exception goes
			// to the caller.
			return cc.length == 15 && (cc[2] >> 4 == 2 || cc[2] >> 4 == 3) && cc[7] == 0x04;
		} catch (PICCException e) {
			return false;
		}
	}

	/**
	 * The NFC Forum Type 4 capability container: mapping version 2.0, MLe 003B, MLc 0034, then the
	 * NDEF file control TLV (E104, the given maximum NDEF size, free read and write).
	 */
	static byte[] capabilityContainer(int maxNdefSize) {
		// The 15 bytes are: CC length 000F, version 20, MLe 003B, MLc 0034, TLV 04 06, file E104,
		// then the size most significant byte first, with read and write 00. Size 256 gives 01 00;
		// only the low 16 bits are used.
		return new byte[]{0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04,
				(byte) (maxNdefSize >> 8), (byte) maxNdefSize, 0x00, 0x00};
	}

	/**
	 * Makes the application an NFC Forum Type 4 tag, in a session with the application master key:
	 * its standard data files 00 and 04 become the capability container (E103) and the NDEF file
	 * (E104, empty), both plain with free read and write access, and the application takes the NDEF
	 * DF name with the identifier E110.
	 *
	 * @param storageSize the maximum NDEF file size the capability container gives (NLEN included),
	 *                    5 up to the size of file 04
	 */
	@Override
	public void formatT4T(int storageSize) throws UnsupportedEncodingException {
		MFPDESFireFile.FileSettings cc = getFileSettings(CC_FILE);
		MFPDESFireFile.FileSettings ndef = getFileSettings(NDEF_FILE);
		// Both files must be data files, and storageSize is checked against file 04's size as the
		// card reports it, before anything is changed.
		if (!(ndef instanceof MFPDESFireFile.DataFileSettings) || !(cc instanceof MFPDESFireFile.DataFileSettings)
				|| storageSize < 5 || storageSize > ((MFPDESFireFile.DataFileSettings) ndef).getFileSize()) {
			throw new UsageException(Error.LENGTH_OUT_OF_RANGE);
		}
		byte[] files = {CC_FILE, NDEF_FILE};
		MFPDESFireFile.FileSettings[] plain = new MFPDESFireFile.FileSettings[2];
		for (int i = 0; i < files.length; i++) {
			MFPDESFireFile.FileSettings settings = i == 0 ? cc : ndef;
			// Read and write become E and the mode plain. The read-write right, the change right
			// and the file size are kept.
			plain[i] = new MFPDESFireFile.DataFileSettings(
					MFPDESFireFile.FileType.STANDARD_DATA_FILE, MFPCard.CommunicationMode.Plain, (byte) 0xE, (byte) 0xE,
					settings.getReadWriteAccess(), settings.getChangeAccess(),
					((MFPDESFireFile.DataFileSettings) settings).getFileSize());
			// The card's current settings go with the new ones.
			execute(new MFPChangeFileSettings(files[i], plain[i], settings));
		}
		// The new plain settings are passed, so the write goes plain with free access.
		writeData(CC_FILE, 0, capabilityContainer(storageSize), plain[0]);
		// Two zero bytes set NLEN to 0, an empty NDEF message.
		writeData(NDEF_FILE, 0, new byte[2], plain[1]);
		// The files keep their numbers and take the identifiers E1 03 and E1 04 as given here.
		setConfigRenameFile(new FileRenamingConfigurationStructure().setFirstFileOldNumber(CC_FILE)
				.setFirstFileNewNumber(CC_FILE).setFirstFileNewID(new byte[]{(byte) 0xE1, 0x03})
				.setSecondFileOldNumber(NDEF_FILE).setSecondFileNewNumber(NDEF_FILE)
				.setSecondFileNewID(new byte[]{(byte) 0xE1, 0x04}));
		// This is the last step, after the files are renamed. 10 E1 is E110 least significant byte
		// first.
		setApplicationDFName(NDEF_APPLICATION, new byte[]{0x10, (byte) 0xE1});
	}
}
