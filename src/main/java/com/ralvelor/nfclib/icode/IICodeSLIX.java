/*
 * Extends IICodeCommon with the EAS/AFI password, AFI password protection, inventory reads,
 * multi-block reads and block security status. Each password and AFI method pairs an options
 * overload with a deprecated form.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIX extends IICodeCommon {
	public void setPasswordEASAFI(byte[] password, byte options);

	@Deprecated
	public void setPasswordEASAFI(byte[] password);

	public void lockPasswordEASAFI(byte options);

	@Deprecated
	public void lockPasswordEASAFI();

	public byte[] passwordProtectAFI(byte options);

	@Deprecated
	public byte[] passwordProtectAFI();

	public void writePasswordEASAFI(byte[] password, byte options);

	@Deprecated
	public void writePasswordEASAFI(byte[] password);

	public byte[] fastInventoryRead(byte options, byte amblePresence, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	/**
	 * Unlike the DNA and SLIX2 versions, inventoryRead here has no readMultipleBlock flag.
	 */
	public byte[] inventoryRead(byte options, byte amblePresence, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	/**
	 * Takes int block numbers, whereas readMultipleBlocks in the DNA and SLIX2 contracts takes
	 * bytes.
	 */
	public byte[] readMultipleBlocks(byte options, int firstBlockNo, int numberOfBlocks);

	public byte[] getMultipleBlockSecurityStatus(byte options, int firstBlockNo, int lastBlockNo);

}
