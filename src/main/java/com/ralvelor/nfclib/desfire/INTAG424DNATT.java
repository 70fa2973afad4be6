package com.ralvelor.nfclib.desfire;

/**
 * NTAG 424 DNA TT card operations: those of NTAG 424 DNA and the tag tamper loop's status and
 * configuration.
 */
public interface INTAG424DNATT extends INTAG424DNA {
	/**
	 * The return type narrows to NTAG424DNATTFileSettings.
	 */
	@Override
	public NTAG424DNATTFileSettings getFileSettings(int fileNo);
	/**
	 * The file settings are those getFileSettings gives.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int length, MFPDESFireFile.FileSettings fileSettings);
	/**
	 * Returns the tag tamper loop's status.
	 */
	public TagTamper getTTStatus();
	/**
	 * SetConfiguration option 07: the tag tamper feature on or off, and its configuration byte.
	 */
	public void setTagTamperConfiguration(boolean isEnabled, byte tagTamperConf);
}
