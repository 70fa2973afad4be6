/*
 * Package-private byte-array constants; interface fields are implicitly public, static and final.
 */
package com.ralvelor.nfclib.icode;

/*package*/ interface ApduConstants {

	/**
	 * Zero-length array; final fixes the reference, not the contents.
	 */
	static final byte[] emptyBytes = {};
	
	static final byte[] AndroidApduHandler = {(byte) 0xDA, (byte) 0x83};
	
	static final byte[] apduExchange = {(byte) 0xA7};
}
