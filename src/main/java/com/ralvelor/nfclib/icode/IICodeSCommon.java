/*
 * Extends the L-series password set with read and write passwords, page protection, block
 * protection status and a 64-bit password mode. It redeclares nine of the deprecated option-less
 * methods inherited from IICodeLCommon with @Override but without @Deprecated, and adds options
 * and deprecated pairs for each new operation.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSCommon extends IICodeLCommon {
	
	@Override
	public void setPasswordPrivacy(byte[] password);

	@Override
	public void lockPasswordPrivacy();

	@Override
	public void setPasswordDestroy(byte[] password);

	@Override
	public void lockPasswordDestroy();

	@Override
	public void setPasswordEASAFI(byte[] password);

	@Override
	public void lockPasswordEASAFI();

	@Override
	public void writePasswordPrivacy(byte[] password);

	@Override
	public void writePasswordDestroy(byte[] password);

	@Override
	public void writePasswordEASAFI(byte[] password);
	
	public void setPasswordRead(byte[] password, byte options);

	@Deprecated
	public void setPasswordRead(byte[] password);

	public void setPasswordWrite(byte[] password, byte options);

	@Deprecated
	public void setPasswordWrite(byte[] password);

	public void writePasswordRead(byte[] password, byte options);

	@Deprecated
	public void writePasswordRead(byte[] password);

	public void writePasswordWrite(byte[] password, byte options);

	@Deprecated
	public void writePasswordWrite(byte[] password);

	public void lockPasswordRead(byte options);

	@Deprecated
	public void lockPasswordRead();

	public void lockPasswordWrite(byte options);

	@Deprecated
	public void lockPasswordWrite();

	/**
	 * The page number comes before options here, while lockPageProtectionCondition below takes
	 * options first.
	 */
	public void protectPage(byte pageNo, byte options, byte dataAccessRights);

	@Deprecated
	public void protectPage(byte pageNo, byte dataAccessRights);

	public byte[] lockPageProtectionCondition(byte options, byte pageToLock);

	@Deprecated
	public byte[] lockPageProtectionCondition(byte pageToLock);

	/**
	 * Block bounds come first and options last, the opposite order from
	 * getMultipleBlockSecurityStatus in the DNA and SLIX contracts.
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo, byte options);

	@Deprecated
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo);

	public void sixtyFourBitPasswordProtection(byte options);

	@Deprecated
	public void sixtyFourBitPasswordProtection();

	
}
