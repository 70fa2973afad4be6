/*
 * Adds set, write and lock operations for privacy, destroy and combined EAS/AFI passwords, plus
 * EAS ID writes, a masked EAS alarm and page-based inventory reads. Each password and EAS ID
 * operation comes as an options overload beside a deprecated form without options; the alarm and
 * page inventory methods have only the options form.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeLCommon extends IICodeCommon {

	@Deprecated
	public void setPasswordPrivacy(byte[] password);

	public void setPasswordPrivacy(byte[] password, byte options);

	@Deprecated
	public void lockPasswordPrivacy();

	public void lockPasswordPrivacy(byte options);

	@Deprecated
	public void setPasswordDestroy(byte[] password);

	public void setPasswordDestroy(byte[] password, byte options);

	@Deprecated
	public void lockPasswordDestroy();

	public void lockPasswordDestroy(byte options);

	@Deprecated
	public void setPasswordEASAFI(byte[] password);

	public void setPasswordEASAFI(byte[] password, byte options);

	@Deprecated
	public void lockPasswordEASAFI();

	public void lockPasswordEASAFI(byte options);

	@Deprecated
	public byte[] writeEASId(byte[] easId);

	public byte[] writeEASId(byte[] easId, byte options);

	@Deprecated
	public void writePasswordPrivacy(byte[] password);

	public void writePasswordPrivacy(byte[] password, byte options);

	@Deprecated
	public void writePasswordDestroy(byte[] password);

	public void writePasswordDestroy(byte[] password, byte options);

	@Deprecated
	public void writePasswordEASAFI(byte[] password);

	public void writePasswordEASAFI(byte[] password, byte options);

	/**
	 * Overloads IICode.easAlarm with a mask given as a length plus a byte[] value.
	 */
	public byte[] easAlarm(byte options, byte maskLength, byte[] maskValue);

	/**
	 * Unlike IICode.inventory, the mask value comes last, after the start page and read length.
	 */
	public byte[] fastInventoryPageRead(byte options, byte afi, byte maskLength, byte startPageNo, byte readLength, byte[] maskValue);

	public byte[] inventoryPageRead(byte options, byte afi, byte maskLength, byte startPageNo, byte readLength, byte[] maskValue);

}
