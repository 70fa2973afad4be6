/*
 * Adds UID-based destroy and privacy plus AFI password protection, each with no options parameter.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIXL extends IICodeLCommon {

	public byte[] destroy(byte[] uid);

	public byte[] enablePrivacy(byte[] uid);
	
	public byte[] passwordProtectAfi();

}
