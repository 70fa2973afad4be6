/*
 * Wraps a DESFireLightImpl and forwards each INTag413DNA operation shown to it unchanged, except
 * getFileSettings, which parses the raw GetFileSettings answer into NTag413DNAFileSettings itself.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * The NTAG 413 DNA card. The operations it shares with DESFire Light are those of a DESFireLightImpl
 * it holds; its file settings come from NTag413DNAFileSettingHelper.
 */
class NTag413DNA implements INTag413DNA {
	/**
	 * Held rather than extended, so DESFireLightImpl's other public operations are not reachable
	 * through this class.
	 */
	private final DESFireLightImpl light;

	NTag413DNA(CustomModules customModules) {
		light = new DESFireLightImpl(customModules);
	}

	@Override
	public void authenticateEV2First(int keyNo, IKeyData key, byte[] readerRandomNumber) {
		light.authenticateEV2First(keyNo, key, readerRandomNumber);
	}

	@Override
	public void authenticateEV2NonFirst(int keyNo, IKeyData key) {
		light.authenticateEV2NonFirst(keyNo, key);
	}

	@Override
	public byte[] getVersion() {
		return light.getVersion();
	}

	@Override
	public byte[] getCardUID() {
		return light.getCardUID();
	}

	@Override
	public NTag413DNAFileSettings getFileSettings(int fileNo) {
		// fileSettingsData is static, so this call does not go through light;
		// NTag413DNAFileSettingHelper turns the raw answer into the settings object.
		return new NTag413DNAFileSettingHelper(DESFireLightImpl.fileSettingsData(fileNo)).create();
	}

	@Override
	public void changeFileSettings(int fileNo, MFPDESFireFile.FileSettings fileSettings) {
		// Takes MFPDESFireFile.FileSettings, a different type from what getFileSettings returns,
		// so settings read from the card must be rebuilt before being written back.
		light.changeFileSettings(fileNo, fileSettings);
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		return light.readData(fileNo, offset, length);
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		light.writeData(fileNo, offset, data);
	}

	@Override
	public void changeKey(int keyNo, byte[] key, byte[] newKey, byte keyVersion) {
		light.changeKey(keyNo, key, newKey, keyVersion);
	}

	@Override
	public byte[] readSignature() {
		return light.readSignature();
	}

	@Override
	public byte[] isoSelectApplicationOrFile(byte[] fileID) {
		return light.isoSelectApplicationOrFile(fileID);
	}

	@Override
	public byte[] isoSelectApplicationByDFName(byte[] dfName) {
		return light.isoSelectApplicationByDFName(dfName);
	}

	@Override
	public byte[] isoReadBinary(byte[] fileNo, int offset, int length) {
		return light.isoReadBinary(fileNo, offset, length);
	}
}
