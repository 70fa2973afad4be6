/*
 * Overrides the NTAG 424 DNA reads so they run through this class's own helper, returns TT file
 * settings, and adds the tag tamper status read and its configuration; the rest is inherited.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * The NTAG 424 DNA TT card: an NTAG 424 DNA whose reads go through NTAG424DNATTHelper, with the tag
 * tamper status (GetTTStatus) and its configuration (SetConfiguration option 07).
 */
class NTAG424DNATTImpl extends NTAG424DNAImpl implements INTAG424DNATT {
	/**
	 * Kept apart from the parent's private helper; the reads overridden here use only this one.
	 */
	private final NTAG424DNATTHelper helper;

	NTAG424DNATTImpl(CustomModules customModules) {
		super(customModules);
		helper = new NTAG424DNATTHelper(customModules);
	}

	@Override
	public NTAG424DNATTFileSettings getFileSettings(int fileNo) {
		return new NTAG424DNATTFileSettings(fileSettingsData(fileNo));
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
		// Settings of any other type, such as those of the parent's getFileSettings, fail here
		// with UsageException before a frame is sent.
		if (!(fileSettings instanceof NTAG424DNATTFileSettings)) {
			throw new UsageException(Error.FILE_IS_NOT_TYPE_OF);
		}
		return helper.readDataHelper(fileNo, length, offset, (NTAG424DNATTFileSettings) fileSettings);
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte keyNo,
			byte keyVersion) {
		// keyNo fills both key arguments of the helper, as in NTAG424DNAImpl.
		return helper.readDataWithCommModeAndAccessRightsHelper(fileNo, length, offset, commMode, keyNo, keyNo, keyVersion);
	}

	@Override
	public TagTamper getTTStatus() {
		return (TagTamper) execute(new NTAG424DNAGetTTStatusCommand());
	}

	@Override
	public void setTagTamperConfiguration(boolean isEnabled, byte tagTamperConf) {
		// The configuration bytes are built by MFPSetConfigDataHelper and sent through the
		// inherited setConfiguration.
		setConfiguration(MFPSetConfigDataHelper.generateTagTamperConfigData(isEnabled, tagTamperConf));
	}
}
