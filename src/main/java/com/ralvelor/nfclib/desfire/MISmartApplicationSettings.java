package com.ralvelor.nfclib.desfire;

/**
 * 
 * This class holds the MISmart Application Settings fields.
 */
public class MISmartApplicationSettings {
	
	/**
	 * Representation of the DAM slot number
	 */
	private byte[] damSlotNo;
	
	/**
	 * Representation of the DAM slot version
	 */
	private byte damSlotVersion;
	
	/**
	 * Representation of the DAM quota limit
	 */
	private byte[] quotaLimit;
	
	/**
	 * Returns the stored array itself, not a copy, so caller changes show up here.
	 */
	public byte[] getDamSlotNo() {
		return damSlotNo;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array alter these settings.
	 */
	public void setDamSlotNo(byte[] damSlotNo) {
		this.damSlotNo = damSlotNo;
	}

	public byte getDamSlotVersion() {
		return damSlotVersion;
	}

	public void setDamSlotVersion(byte damSlotVersion) {
		this.damSlotVersion = damSlotVersion;
	}

	public byte[] getQuotaLimit() {
		return quotaLimit;
	}

	public void setQuotaLimit(byte[] quotaLimit) {
		this.quotaLimit = quotaLimit;
	}
}
