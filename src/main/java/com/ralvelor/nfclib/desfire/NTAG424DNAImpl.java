package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The NTAG 424 DNA card. The operations it shares with DESFire Light are DESFireLightImpl's; its file
 * settings carry secure dynamic messaging, its reads go through NTAG424DNAHelper and its file
 * counters through GetFileCounters.
 */
class NTAG424DNAImpl extends DESFireLightImpl implements INTAG424DNA {
	private final NTAG424DNAHelper helper;

	NTAG424DNAImpl(CustomModules customModules) {
		super(customModules);
		helper = new NTAG424DNAHelper(customModules);
	}

	@Override
	public NTAG424DNAFileSettings getFileSettings(int fileNo) {
		return new NTAG424DNAFileSettings(fileSettingsData(fileNo));
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
		// The helper takes the length before the offset, the reverse of this method's parameters.
		return helper.readDataHelper(fileNo, length, offset, fileSettings);
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion) {
		// Here too the length comes before the offset.
		return helper.readDataWithCommModeAndAccessRightsHelper(fileNo, length, offset, commMode, keyNo, keyNo, keyVersion);
	}

	@Override
	public byte[] getFileCounters(int fileNo) {
		// The file settings are read from the card first, so this costs one extra command before
		// GetFileCounters.
		return (byte[]) execute(new NTAG424GetFileCounters(fileNo, getFileSettings(fileNo)));
	}
}
