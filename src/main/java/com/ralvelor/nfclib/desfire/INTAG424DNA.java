package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * NTAG 424 DNA card operations: those it shares with DESFire Light, its file settings with secure
 * dynamic messaging (SDM), reads split to the card's frame and its file counters.
 */
public interface INTAG424DNA extends ICard {
	/**
	 * The caller supplies the reader's random number for the authentication.
	 */
	public void authenticateEV2First(int keyNo, IKeyData key, byte[] readerRandomNumber);
	public void authenticateEV2NonFirst(int keyNo, IKeyData key);
	public byte[] getVersion();
	public byte[] getCardUID();
	public NTAG424DNAFileSettings getFileSettings(int fileNo);
	/**
	 * NTAG424DNAFileSettings carry the SDM settings; other settings turn SDM off.
	 */
	public void changeFileSettings(int fileNo, MFPDESFireFile.FileSettings fileSettings);
	/**
	 * A read longer than one command can carry goes in two ReadData commands.
	 */
	public byte[] readData(int fileNo, int offset, int length);
	public byte[] readData(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings);
	/**
	 * The mode and the key number and version are given directly instead of read from file
	 * settings.
	 */
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode,
			byte keyNo, byte keyVersion);
	public void writeData(int fileNo, int offset, byte[] data);
	/**
	 * Both the current key and the new one are passed, along with the new key's version.
	 */
	public void changeKey(int keyNo, byte[] key, byte[] newKey, byte keyVersion);
	public byte[] readSignature();
	public byte[] isoSelectApplicationOrFile(byte[] fileID);
	public byte[] isoSelectApplicationByDFName(byte[] dfName);
	/**
	 * The file is given as identifier bytes, unlike the int file number of readData.
	 */
	public byte[] isoReadBinary(byte[] fileNo, int offset, int length);
	/**
	 * The file's SDM read counter (3 bytes, least significant first) and 2 reserved bytes.
	 */
	public byte[] getFileCounters(int fileNo);
}
