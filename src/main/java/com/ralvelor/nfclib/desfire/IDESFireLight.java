/*
 * Describes a DESFire Light card. It combines the generic card, originality-check and NDEF
 * interfaces with the card's own commands. These include EV2 and LRP authentication, each with
 * first and non-first variants, and configuration setters for hardware, capability, DF name,
 * secure messaging, failed-authentication counter, file renaming, value files, ATS, SAK and PICC
 * settings. There are also data, record and value file operations, transaction commit and abort,
 * and ISO select and binary commands. Most data and record operations come in three overloads.
 * They take either stored file settings, no extra arguments, or an explicit communication mode
 * with a key number and key version.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType4NdefSupport;

import java.io.UnsupportedEncodingException;

public interface IDESFireLight extends ICard, IOriginalityChecker,  INdefOperations, IType4NdefSupport {

	/**
	 * The first and non-first variants take different inputs: EV2 non-first gets a key but no
	 * reader random, and LRP non-first gets a reader random but no key.
	 */
	public void authenticateEV2NonFirst(int keyNo, IKeyData key);
	public void authenticateEV2First(int keyNo, IKeyData key,byte[] readerRandomNumber);
	public void authenticateLRPNonFirst(int keyNo, byte[] readerRandomNumber);
	public void authenticateLRPFirst(int keyNo, byte[] key, byte[] readerRandomNumber);
	public IReader getReader();
	public byte[] getCardUID();
	public byte getKeyVersion(int keyNo);
	public byte[] getVersion();
	/**
	 * Uses the option enum from MFPCard, as do the communication-mode and random-ID parameters
	 * below.
	 */
	public void setHardwareConfiguration(MFPCard.HardwareOption hardwareConfiguration);
	public void setCapabilityData(boolean enableLrp, byte[] capabilitySetting);
	public void setApplicationDFName(byte[] dfName, byte[] isoFileId);
	public void setSecureMessagingConfig(boolean secureMessagingConfig);
	public byte[] getFileIDs();
	public byte[] getISOFileIDs();
	/**
	 * Takes a flag for the failed authentication counter, a number of attempts and a timer value.
	 */
	public void setFailedAuthenticationCounterConfiguration(boolean fac, int noAttempts, int timer);
	/**
	 * Declares UnsupportedEncodingException, a checked exception, so callers must catch or rethrow
	 * it; setPICCConfiguration below does the same.
	 */
	public void setConfigRenameFile(FileRenamingConfigurationStructure renamingStructure)  throws UnsupportedEncodingException;
	public void setValueFileConfiguration(ValueFileConfigurationStructure structure);
	public void setUserATS(byte[] ats);
	public void setUserSAK(byte sak1,byte sak2);
	public void setPICCConfiguration(boolean useRandomID, MFPCard.RandomIDType randomIDType) throws UnsupportedEncodingException;
	/**
	 * Returns a byte array, unlike most setters and deletes here, which return nothing.
	 */
	public byte[] deleteTransactionMACFile(int transactionMACFileNo);
	/**
	 * transactionMACKey is the transaction MAC key (16 bytes).
	 */
	public void createTransactionMACFile(int transactionMACFileNo, MFPDESFireFile.TransactionMACFileSettings settings, byte[] transactionMACKey);
	public void changeFileSettings(int fileNo, MFPDESFireFile.FileSettings fileSettings);
	public MFPDESFireFile.FileSettings getFileSettings(int fileNo);
	/**
	 * Overloads differ in how the communication parameters are supplied: from a FileSettings
	 * object, implicitly, or as an explicit mode, key number and key version.
	 */
	public void writeData(int fileNo, int offset, byte[] data,
			MFPDESFireFile.FileSettings fileSettings);
	public byte[] readData(int fileNo, int offset, int length,
			MFPDESFireFile.FileSettings fileSettings);
	public void writeData(int fileNo, int offset, byte[] data);
	public void writeData(int fileNo, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte keyNo, byte keyVersion);
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPDESFireFile.FileSettings fileSettings);
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode,
			byte keyNo, byte keyVersion);
	/**
	 * The value operations take an int amount and a file number only, with no communication-mode
	 * overload.
	 */
	public int getValue(int fileNo);
	public void credit(int fileNo, int value);
	public void limitedCredit(int fileNo, int value);
	public byte[] readData(int fileNo, int offset, int length);
	public void debit(int fileNo,int value);
	public byte[] readSignature();
	public void clearRecordFile(int fileNo);
	public void clearRecordFile(int fileNo, MFPDESFireFile.FileSettings fileSettings);
	public void changeKey(int keyNo, byte[] key, byte[] newKey,
			byte keyVersion);
	/**
	 * Takes the file number as a byte array, unlike the int file numbers of the native commands.
	 */
	public void isoUpdateBinary(byte[] fileNo, int offset, byte[] data);
	public byte[] isoReadBinary(int offset, int length);
	public byte[] isoReadBinary(byte[] fileNo, int offset, int length);
	public void updateRecord(int recordNo, int offset, int lenOfData,
			byte[] data);
	public byte[] isoSelectApplicationOrFile(byte[] fileID);
	public void abortTransaction();
	/**
	 * Takes a rollback flag and returns the card's response bytes; abortTransaction returns
	 * nothing.
	 */
	public byte[] commitTransaction(boolean enableRollback);
	public byte[] readRecords(int fileNo, int offset, int length,
			MFPDESFireFile.FileSettings fileSettings);
	public byte[] readRecords(int fileNo, int offset, int length);
	public byte[] readRecords(int fileNo, int offset, int length,
			MFPCard.CommunicationMode commMode, byte keyNo, byte keyVersion);
	public void updateRecord(int fileNo, int offset, int lenOfData,
			byte[] data, MFPDESFireFile.FileSettings fileSettings);
	public void updateRecord(int fileNo, int offset, int lenOfData,
			byte[] data, MFPCard.CommunicationMode commMode, byte keyNo, byte keyVersion);
	public void writeRecord(int fileNo, int offset, byte[] data);
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte keyNo, byte keyVersion);
	public void clearRecordFile(int fileNo, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion);
	/**
	 * Commits the given reader ID and returns the card's response.
	 */
	public byte[] commitReaderId(byte[] readerId);
	public void isoSelectPICC();
	/**
	 * Selects by DF name and returns the response bytes, whereas isoSelectPICC returns nothing.
	 */
	public byte[] isoSelectApplicationByDFName(byte[] dfName);
}
