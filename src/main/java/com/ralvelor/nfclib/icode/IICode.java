/*
 * Contract shared by the tag interfaces here for geometry queries (block size and count) and the
 * common identification, EAS, AFI, DSFID, locking and state-change commands. Most methods take an
 * options byte; the deprecated no-argument forms omit it.
 */
package com.ralvelor.nfclib.icode;

public interface IICode extends IICodeBase {
	public int getBlocksize();

	public int getNumBlocks();

	public byte[] inventory(byte options, byte afi, byte maskLength, byte[] maskValue);

	public byte[] easAlarm(byte options);

	@Deprecated
	public byte[] easAlarm();

	public void lockEAS(byte options);

	@Deprecated
	public void lockEAS();

	public void lockDSFID(byte options);

	public void lockAFI(byte options);

	public void resetEAS(byte options);

	@Deprecated
	public void resetEAS();

	public void setEAS(byte options);

	public void writeAFI(byte options, byte value);

	/**
	 * lockBlock takes the block number before options, unlike the other methods here where options
	 * comes first.
	 */
	public byte[] lockBlock(byte block, byte options);

	/**
	 * Writes the DSFID
	 *
	 * @param options
	 *            : Options
	 * @param dsfid
	 *            : DSFID to be written
	 */
	public void writeDSFID(byte options, byte dsfid);

	public void resetToReady(byte options);

	public void stayQuiet(byte options);

	public void select(byte options);

	public void clear();
}
