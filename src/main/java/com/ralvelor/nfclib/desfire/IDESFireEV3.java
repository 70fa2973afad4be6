/*
 * Declares the EV3 card operations on top of IDESFireEV2. These cover EV3 file settings and file
 * creation (optionally with an ISO file id), applications built from EV3ApplicationKeySettings,
 * and MISmart applications together with a MAC computed over the same inputs. They also cover
 * deleting an application by int or byte-array id, a proximity check, DAM key derivation and
 * secure dynamic messaging MAC checks. Only the signatures appear here; behaviour comes from the
 * implementing card class.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV3 extends IDESFireEV2 {

	
	public void changeDESFireEV3FileSettings(int fileNo,	 DESFireEV3File.EV3FileSettings fsettings);
	public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileNo);
	public void createFile(int fileNo,DESFireEV3File.EV3FileSettings fsettings);
	public void formatT4T();
	/**
	 * The two deleteApplication overloads differ only in how the application id is passed: as an
	 * int here, as a byte array below.
	 */
	public void deleteApplication(int applicationId, IKeyData key, KeyType keyType);
	public void proximityCheckEV3(IKeyData key, int keyNo);
	public void deleteApplication(byte[] applicationId, IKeyData key, KeyType keyType);
	/**
	 * Declared without public, but interface methods are public regardless.
	 */
	void createFile(int fileNo, byte[] isoFileId,
			DESFireEV3File.EV3FileSettings fileSettings);
	void createApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings);
	void createApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			byte[] isoDFName, byte[] isoFileId);
	void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings keySettings,
			MISmartApplicationSettings qrSettings, byte[] isoDFName, byte[] isoFileId);
	/**
	 * Same as the overload above, plus an ISO challenge and a bank 1 extension, matching the
	 * longer generateMISmartAppMAC below.
	 */
	void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings keySettings,
			MISmartApplicationSettings qrSettings, byte[] isoDFName, byte[] isoFileId,
			byte[] isoChallenge, byte[] bank1Extension);
	public byte[] getFileCounters(int fileNo);
	/**
	 * Takes the same application parameters as createMISmartApplication, plus the key and key type
	 * used to compute the MAC.
	 */
	public byte[] generateMISmartAppMAC(byte[] appId,
			EV3ApplicationKeySettings keySettings,
			MISmartApplicationSettings qrSettings, byte[] isoDFName, IKeyData key,
			KeyType keyType);
	public byte[] generateMISmartAppMAC(byte[] appId,
			EV3ApplicationKeySettings keySettings,
			MISmartApplicationSettings qrSettings, byte[] isoDFName, IKeyData key,
			KeyType keyType,byte[] isoChallenge,byte[] bank1Extension);
	public IKeyData getDerivedNXPDAMKey(IKeyData mciKey,byte[] diversificationInput);
	/**
	 * Reports the check through its boolean result rather than by throwing.
	 */
	boolean verifySecureDynamicMessagingMacWithAESMode(byte[] key, byte[] ssm,
			byte[] messageToEncrypt, byte[] cipherText, byte[] currentMAC);
}
