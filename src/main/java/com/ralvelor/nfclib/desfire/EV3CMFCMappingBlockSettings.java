/*
 * Collects the options for mapping one MIFARE Classic block in a DESFire EV3 file and accumulates
 * them into blockOption, one bit per setter. Each setter records its boolean and, when true, ORs
 * its bit in; a false argument leaves blockOption as it is, so bits are only ever added.
 */
package com.ralvelor.nfclib.desfire;

public class EV3CMFCMappingBlockSettings {

	private int blockNumber;
	private byte blockOption;
	private boolean restrictMFCUpdateOperations;
	public byte getBlockOption() {
		return blockOption;
	}

	private boolean updateMFCKeyA;
	private boolean updateMFCAccessConditions;
	private boolean updateMFCKeyB;
	private boolean mapMIFAREClassicBlock;

	public int getBlockNumber() {
		return blockNumber;
	}

	/**
	 * The number is passed to ParameterValidator before it is stored, so the field keeps its old
	 * value if that call throws.
	 */
	public void setBlockNumber(int blockNumber) {
		ParameterValidator.validateBlockNumber(blockNumber);
		this.blockNumber = blockNumber;
	}



	public void setRestrictMFCUpdateOperations(boolean restrictMFCUpdateOperations) {
		this.restrictMFCUpdateOperations = restrictMFCUpdateOperations;
		if(restrictMFCUpdateOperations)
			blockOption |= 0x10;
	}



	public void setUpdateMFCKeyA(boolean updateMFCKeyA) {
		this.updateMFCKeyA = updateMFCKeyA;
		if(updateMFCKeyA)
			blockOption |= 8;
	}



	public void setUpdateMFCAccessConditions(boolean updateMFCAccessConditions) {
		this.updateMFCAccessConditions = updateMFCAccessConditions;
		if(updateMFCAccessConditions)
			blockOption |= 4;
	}



	public void setUpdateMFCKeyB(boolean updateMFCKeyB) {
		this.updateMFCKeyB = updateMFCKeyB;
		if(updateMFCKeyB)
			blockOption |= 2;
	}



	/**
	 * Example: mapping plus a key A update gives blockOption 0x09 (0x01 | 0x08).
	 */
	public void setMapMIFAREClassicBlock(boolean mapMIFAREClassicBlock) {
		this.mapMIFAREClassicBlock = mapMIFAREClassicBlock;
		if(mapMIFAREClassicBlock)
			blockOption |= 1;
	}

	public boolean isRestrictMFCUpdateOperations() {
		return restrictMFCUpdateOperations;
	}


	public boolean isUpdateMFCKeyA() {
		return updateMFCKeyA;
	}

	public boolean isUpdateMFCAccessConditions() {
		return updateMFCAccessConditions;
	}

	public boolean isUpdateMFCKeyB() {
		return updateMFCKeyB;
	}

	public boolean isMapMIFAREClassicBlock() {
		return mapMIFAREClassicBlock;
	}

	
}
