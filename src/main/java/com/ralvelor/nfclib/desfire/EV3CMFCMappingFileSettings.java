/*
 * Builds the file option byte for mapping a MIFARE Classic area into a DESFire EV3 file, keeping a
 * boolean for each option beside it. The enable methods OR their bit into fileOptionByte when true
 * and never clear it; mapDataBlocks and the secondary application indicator have no bit here.
 * Several setters pass the current state of another flag to ParameterValidator, so the order of
 * calls matters.
 */
package com.ralvelor.nfclib.desfire;

public class EV3CMFCMappingFileSettings { 

	private int fileNumber;
	private byte fileOptionByte;
	private boolean secondaryApplicationIndicator;
	private boolean updateKeyA;
	private boolean updateAccessConditions;
	private boolean updateKeyB;
	private boolean commandRestore;
	private boolean mapDataBlocks;
	private boolean mapSectorTrailers;
	private int restoreSourceFileNo;
	public int getFileNumber() {
		return fileNumber;
	}
	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}
	public byte getFileOptionByte() {
		return fileOptionByte;
	}

	public boolean isSecondaryApplicationIndicatorEnabled() {
		return secondaryApplicationIndicator;
	}
	public void setSecondaryApplicationIndicator(boolean secondaryApplicationIndicator) {
		this.secondaryApplicationIndicator = secondaryApplicationIndicator;

	}
	public boolean isUpdateKeyAEnabled() {
		return updateKeyA;
	}
	/**
	 * The validator receives mapDataBlocks as it stands now, so setMapDataBlocks must be called
	 * before this method and the other key and access-condition enablers.
	 */
	public void enableUpdateKeyA(boolean updateKeyA) {
		ParameterValidator.validateUpdateKeyA(mapDataBlocks);
		this.updateKeyA = updateKeyA;
		if(updateKeyA)
			fileOptionByte |= 0x20;

	}
	public boolean isUpdateAccessConditionsEnabled() {
		return updateAccessConditions;
	}
	public void enableUpdateAccessConditions(boolean updateAccessConditions) {
		ParameterValidator.validateUpdateAccessConditions(mapDataBlocks);
		this.updateAccessConditions = updateAccessConditions;
		if(updateAccessConditions)
			fileOptionByte |= 0x10;

	}
	public boolean isUpdateKeyBEnabled() {
		return updateKeyB;
	}
	public void enableUpdateKeyB(boolean updateKeyB) {
		ParameterValidator.validateUpdateKeyB(mapDataBlocks);
		this.updateKeyB = updateKeyB;
		if(updateKeyB)
			fileOptionByte |= 0x08;
	}
	public boolean isCommandRestoreEnabled() {
		return commandRestore;
	}
	public void enableCommandRestore(boolean commandRestore) {
		this.commandRestore = commandRestore;
		if(commandRestore)
			fileOptionByte |= 0x04;
	}
	public boolean isMapDataBlocksEnabled() {
		return mapDataBlocks;
	}
	/**
	 * Clears only the mapSectorTrailers boolean; fileOptionByte is left as it is.
	 */
	public void setMapDataBlocks(boolean mapDataBlocks) {
		this.mapDataBlocks = mapDataBlocks;
		if(mapDataBlocks)
			mapSectorTrailers = false;
	}
	public boolean isMapSectorTrailers() {
		return mapSectorTrailers;
	}
	/**
	 * Example: key A, key B and sector trailers enabled give 0x29 (0x20 | 0x08 | 0x01).
	 */
	public void setMapSectorTrailers(boolean mapSectorTrailers) {
		this.mapSectorTrailers = mapSectorTrailers;
		if(mapSectorTrailers){
			mapDataBlocks = false;
			fileOptionByte |= 0x01;
		}
	}

	public int getRestoreSourceFileNo() {
		return restoreSourceFileNo;
	}

	/**
	 * Checked against commandRestore, so enableCommandRestore should be called first.
	 */
	public void setRestoreSourceFileNo(int restoreSourceFileNo) {
		ParameterValidator.validateForRestoreSourceFileNo(commandRestore);
		this.restoreSourceFileNo = restoreSourceFileNo;
	}
}
