package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * NTAG 413 DNA card operations: those it shares with DESFire Light, and its file settings with
 * secure dynamic messaging (SDM).
 */
public interface INTag413DNA extends ICard {
	/**
	 * Only standard data files have their own constant here.
	 */
	enum FileType { StandardData, UNKNOWN }

	/**
	 * These modes are separate from MFPCard.CommunicationMode, and FULL is written in capitals.
	 */
	enum CommunicationMode { Plain, MACed, FULL }

	public void authenticateEV2First(int keyNo, IKeyData key, byte[] readerRandomNumber);
	public void authenticateEV2NonFirst(int keyNo, IKeyData key);
	public byte[] getVersion();
	public byte[] getCardUID();
	/**
	 * This returns NTag413DNAFileSettings, while changeFileSettings takes the 424 type to set SDM.
	 */
	public NTag413DNAFileSettings getFileSettings(int fileNo);
	/**
	 * NTAG424DNAFileSettings carry the SDM settings (the 413's are a part of them); other settings
	 * turn SDM off.
	 */
	public void changeFileSettings(int fileNo, MFPDESFireFile.FileSettings fileSettings);
	public byte[] readData(int fileNo, int offset, int length);
	public void writeData(int fileNo, int offset, byte[] data);
	public void changeKey(int keyNo, byte[] key, byte[] newKey, byte keyVersion);
	public byte[] readSignature();
	public byte[] isoSelectApplicationOrFile(byte[] fileID);
	public byte[] isoSelectApplicationByDFName(byte[] dfName);
	public byte[] isoReadBinary(byte[] fileNo, int offset, int length);
}
