/*
 * Holds two block numbers forming a value pair and returns them in constructor order as a new
 * two-byte array on each call.
 */
package com.ralvelor.nfclib.desfire;

public class EV3CMFCValuePairConfiguration {

	private byte blockNumber1;
	private byte blockNumber2;
	public EV3CMFCValuePairConfiguration(byte blockNumber1, byte blockNumber2) {
		this.blockNumber1 = blockNumber1;
		this.blockNumber2 = blockNumber2;
	}
	public byte[] getValuePair() {
		return new byte[]{blockNumber1, blockNumber2};
	}
	
}
