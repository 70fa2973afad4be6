package com.ralvelor.nfclib.desfire;

/**
 * Describes up to two file renames through chained setters. Numbers default to 0xFF and new IDs
 * default to null until they are set.
 */
public final class FileRenamingConfigurationStructure {

	private byte firstFileOldNumber=(byte)0xFF;
	private byte firstFileNewNumber=(byte)0xFF;
	private byte[] firstFileNewID=null;
	private byte secondFileOldNumber=(byte)0xFF;
	private byte secondFileNewNumber=(byte)0xFF;
	private byte[] secondFileNewID=null;
	/**
	 * Returns 0xFF if setFirstFileOldNumber was never called.
	 */
	public final byte getFirstFileOldNumber() {
		return firstFileOldNumber;
	}
	/**
	 * Sets the old file number for the first file to be renamed
	 */
	public final FileRenamingConfigurationStructure setFirstFileOldNumber(byte firstFileOldNumber) {
		this.firstFileOldNumber = firstFileOldNumber;
		return this;
	}
	public final byte getFirstFileNewNumber() {
		return firstFileNewNumber;
	}
	/**
	 * sets the new file number for the first file to be renamed
	 */
	public final FileRenamingConfigurationStructure setFirstFileNewNumber(byte firstFileNewNumber) {
		this.firstFileNewNumber = firstFileNewNumber;
		return this;
	}
	/**
	 * Returns the stored array itself. The setter keeps the caller's array without copying it, so
	 * later changes by the caller show through.
	 */
	public final byte[] getFirstFileNewID() {
		return firstFileNewID;
	}
	/**
	 * Sets the new ID of first file to be renamed
	 */
	public final FileRenamingConfigurationStructure setFirstFileNewID(byte[] firstFileNewID) {
		this.firstFileNewID = firstFileNewID;
		return this;
	}
	/**
	 * Returns 0xFF if setSecondFileOldNumber was never called.
	 */
	public final byte getSecondFileOldNumber() {
		return secondFileOldNumber;
	}
	/**
	 * Sets the old file number for the second file to be renamed
	 */
	public final FileRenamingConfigurationStructure setSecondFileOldNumber(byte secondFileOldNumber) {
		this.secondFileOldNumber = secondFileOldNumber;
		return this;
	}
	public final byte getSecondFileNewNumber() {
		return secondFileNewNumber;
	}
	/**
	 * sets the new file number for the second file to be renamed
	 */
	public final FileRenamingConfigurationStructure setSecondFileNewNumber(byte secondFileNewNumber) {
		this.secondFileNewNumber = secondFileNewNumber;
		return this;
	}
	public final byte[] getSecondFileNewID() {
		return secondFileNewID;
	}
	/**
	 * sets the new ID for the second file to be renamed
	 */
	public final FileRenamingConfigurationStructure setSecondFileNewID(byte[] secondFileNewID) {
		this.secondFileNewID = secondFileNewID;
		return this;
	}
	public final byte[] generateByteArrayRepresentation() {
		return null;
	}

}
