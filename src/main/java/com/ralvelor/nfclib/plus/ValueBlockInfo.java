package com.ralvelor.nfclib.plus;

/**
 * Class to support ValueBlock.
 */

public class ValueBlockInfo {

	/** 
	 * Address byte of the value block.
	 */
	private final byte addressByte;
	
	/**
	 * Value held in the value block.
	 */
	private final int dataValue;

	/**
	 * Both fields are final, so a value block read from the card can't be changed afterwards.
	 */
	public ValueBlockInfo(int dataval, byte address) {
		dataValue = dataval;
		addressByte = address;
	}

	public byte getAddressByte() {
		return addressByte;
	}
     
    /**
     * This returns the integer value read from the value block.
     */
	public int getDataValue() {
		return dataValue;
	}
}
