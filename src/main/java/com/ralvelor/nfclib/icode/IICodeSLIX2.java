/*
 * Contract extending IICodeCommon with read, write, privacy, destroy, EAS/AFI and signature
 * passwords, UID-based privacy and destroy, page protection, a counter, inventory reads,
 * persistent quiet, and signature and originality checks. Most operations pair an options overload
 * with a deprecated form without options. The counter resets, inventory reads, easAlarm,
 * stayQuietPersistent, readMultipleBlocks, getNXPSystemInformation and
 * getMultipleBlockSecurityStatus have only the options form.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIX2 extends IICodeCommon {

	/**
	 * Not every mode value is a single bit: ENABLE_PERSISTENT_MODE (0x30) equals ENABLE_SKIP_MODE
	 * (0x10) OR ENABLE_QUIET_MODE (0x20), so a bitwise AND with 0x30 is nonzero when either of
	 * those is set alone.
	 */
	public static final byte ENABLE_EAS_MODE = 0x01;
	public static final byte ENABLE_UID_MODE = 0x02;
	public static final byte ENABLE_SKIP_MODE = 0x10;
	public static final byte ENABLE_QUIET_MODE = 0x20;
	public static final byte ENABLE_PERSISTENT_MODE = 0x30;
	/**
	 * READ_PASSWORD_SIGNATURE has the same value, 0x20, as ENABLE_QUIET_MODE. It also follows the
	 * single-bit sequence of the password identifiers in IICodeCommon, which ends at 0x10.
	 */
	public static final byte READ_PASSWORD_SIGNATURE = 0x20;

	@Deprecated
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo);

	public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int lastBlockNo, byte options);

	public byte[] getNXPSystemInformation(byte options);

	@Deprecated
	public void setPasswordPrivacy(byte[] password);

	public void setPasswordPrivacy(byte[] password, byte options);

	@Deprecated
	public void lockPasswordPrivacy();

	public void lockPasswordPrivacy(byte options);

	/**
	 * enablePrivacy and destroy take a uid array here, unlike the SLI-L and SLI-S forms that take
	 * only options.
	 */
	@Deprecated
	public byte[] enablePrivacy(byte[] uid);

	public byte[] enablePrivacy(byte[] uid, byte options);

	public void setPasswordDestroy(byte[] password, byte options);

	@Deprecated
	public void setPasswordDestroy(byte[] password);

	@Deprecated
	public void lockPasswordDestroy();

	public void lockPasswordDestroy(byte options);

	@Deprecated
	public byte[] destroy(byte[] uid);

	public byte[] destroy(byte[] uid, byte options);

	public void setPasswordEASAFI(byte[] password, byte options);

	@Deprecated
	public void setPasswordEASAFI(byte[] password);

	@Deprecated
	public void lockPasswordEASAFI();

	public void lockPasswordEASAFI(byte options);

	@Deprecated
	public byte[] passwordProtectAFI();

	public byte[] passwordProtectAFI(byte options);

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

	@Deprecated
	public void setPasswordRead(byte[] password);

	public void setPasswordRead(byte[] password, byte options);

	public void setPasswordWrite(byte[] password, byte options);

	@Deprecated
	public void setPasswordWrite(byte[] password);

	@Deprecated
	public void setPasswordSignature(byte[] password);

	public void setPasswordSignature(byte[] password, byte options);

	@Deprecated
	public void writePasswordRead(byte[] password);

	public void writePasswordRead(byte[] password, byte options);

	@Deprecated
	public void writePasswordWrite(byte[] password);

	public void writePasswordWrite(byte[] password, byte options);

	public byte[] readMultipleBlocks(byte options, byte firstBlockNo, byte numberOfBlocks);

	/**
	 * Parameters run ambleRights, options, dataAccessRights; the deprecated overload drops the
	 * middle options byte.
	 */
	public void protectPage(byte ambleRights, byte options, byte dataAccessRights);

	@Deprecated
	public void protectPage(byte ambleRights, byte dataAccessRights);

	public byte[] lockPageProtectionCondition(byte options, byte pageToLock);

	@Deprecated
	public byte[] lockPageProtectionCondition(byte pageToLock);

	@Deprecated
	public void lockPasswordRead();

	public void lockPasswordRead(byte options);

	@Deprecated
	public void lockPasswordWrite();

	public void lockPasswordWrite(byte options);

	public void sixtyFourBitPasswordProtection(byte options);

	@Deprecated
	public void sixtyFourBitPasswordProtection();

	/**
	 * prescaler comes first and options last in both forms.
	 */
	@Deprecated
	public void incrementCounter(int prescaler);

	public void incrementCounter(int prescaler, byte options);

	/**
	 * resetCounter and resetCounterWithProtection have no deprecated form and take the password
	 * before options.
	 */
	public void resetCounter(byte[] password, byte options);

	public void resetCounterWithProtection(byte[] password, byte options);

	public int readCounter(byte options);

	@Deprecated
	public int readCounter();

	/**
	 * inventoryRead carries a readMultipleBlock flag that fastInventoryRead lacks. Otherwise both
	 * take options, amblePresence, mask length and value, start block and read length in the same
	 * order.
	 */
	public byte[] inventoryRead(byte options, byte amblePresence, boolean readMultipleBlock, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	public byte[] fastInventoryRead(byte options, byte amblePresence, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	/**
	 * This easAlarm takes an amble byte and a sequence array instead of the mask length and value
	 * used in IICodeLCommon.
	 */
	public byte[] easAlarm(byte options, byte amble, byte[] sequence);

	public void stayQuietPersistent(byte options);

	/**
	 * Block bounds follow options here, while getMultipleBlockProtectionStatus above takes options
	 * last.
	 */
	public byte[] getMultipleBlockSecurityStatus(byte options, int firstBlockNo, int lastBlockNo);

	public boolean doOriginalityCheck(byte options);

	@Deprecated
	public boolean doOriginalityCheck();

	@Deprecated
	public byte[] readSignature();

	public byte[] readSignature(byte options);

}
