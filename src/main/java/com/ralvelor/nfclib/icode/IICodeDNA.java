/*
 * Contract for the widest tag feature set here: inventory reads, multi-block reads, extended
 * system information, IKeyData-based privacy, destroy and authentication, configuration blocks,
 * page protection, a counter, and signature and originality checks. It extends IICode directly
 * rather than IICodeCommon, so it declares getRandomNumber itself. Most password-free operations
 * pair an options overload with a deprecated form that has none.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IICodeDNA extends IICode {
	public void pickRandomID(byte options);

	public byte[] readMultipleBlocks(byte options, byte firstBlockNo, byte numberOfBlocks);

	/**
	 * fastInventoryRead and inventoryRead use the same parameter order, except that inventoryRead
	 * adds a readMultipleBlock flag after amblePresence.
	 */
	public byte[] fastInventoryRead(byte options, byte amblePresence, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	public byte[] inventoryRead(byte options, byte amblePresence, boolean readMultipleBlock, byte maskLength, byte[] maskValue, byte startBlockNo, byte readLength);

	@Deprecated
	public byte[] getRandomNumber();

	public byte[] getRandomNumber(byte options);

	/**
	 * maskIC is a bare array here, while the inventory methods pair a byte[] mask with a separate
	 * maskLength.
	 */
	public byte[] getExtendedSystemInformation(byte options, byte[] maskIC);

	public byte[] writeEASId(byte[] uid, byte options);

	@Deprecated
	public byte[] writeEASId(byte[] uid);

	/**
	 * enablePrivacy, destroy, authenticateMAM, authenticateTAM and readBuffer all take options, an
	 * IKeyData and an amble byte, in that order.
	 */
	public void enablePrivacy(byte options, IKeyData data, byte amble);

	public void destroy(byte options, IKeyData data, byte amble);

	public void stayQuietPersistent(byte options);

	public void challenge(byte options, byte amble);

	public void authenticateMAM(byte options, IKeyData data, byte amble);

	public void authenticateTAM(byte options, IKeyData data, byte amble);

	public byte[] readBuffer(byte options, IKeyData data, byte amble);

	/**
	 * byte writeData[] is the C-style spelling of byte[] and has the same type.
	 */
	public void writeConfigurationBlock(byte options, byte configBlock, byte writeData[]);

	public byte[] readConfigurationBlock(byte options, byte ambleLock, byte configBlock);

	/**
	 * The first parameter is named amblePassword here but ambleRights in the deprecated overload,
	 * and options sits second, not first.
	 */
	public void protectPage(byte amblePassword, byte options, byte dataAccessRights);

	@Deprecated
	public void protectPage(byte ambleRights, byte dataAccessRights);

	public byte[] lockPageProtectionCondition(byte options, byte pageToLock);

	@Deprecated
	public byte[] lockPageProtectionCondition(byte pageToLock);

	public byte[] protectAfi(byte options);

	@Deprecated
	public byte[] protectAfi();

	public void protectEAS(byte options);

	@Deprecated
	public void protectEAS();

	public byte[] getNXPSystemInformation(byte options);

	@Deprecated
	public byte[] getNXPSystemInformation();

	/**
	 * Block bounds are int here, while readMultipleBlocks takes byte block numbers.
	 */
	public byte[] getMultipleBlockSecurityStatus(byte options, int firstBlockNo, int lastBlockNo);

	/**
	 * prescaler comes before options, unlike most methods in this contract.
	 */
	public void incrementCounter(int prescaler, byte options);

	@Deprecated
	public void incrementCounter(int prescaler);

	public int readCounter(byte options);

	@Deprecated
	public int readCounter();

	/**
	 * resetCounter and resetCounterWithProtection take the password first and options second;
	 * enableCounterProtection and disableCounterProtection take no options at all.
	 */
	public void resetCounter(byte[] password, byte options);

	public void resetCounterWithProtection(byte[] password, byte options);

	public void enableCounterProtection();

	public void disableCounterProtection();

	/**
	 * Returns a boolean verdict, whereas readSignature returns raw bytes.
	 */
	public boolean doOriginalityCheck(byte options);

	@Deprecated
	public boolean doOriginalityCheck();

	public byte[] readSignature(byte options);

	@Deprecated
	public byte[] readSignature();

}
