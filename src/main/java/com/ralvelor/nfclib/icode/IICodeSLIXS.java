/*
 * Adds UID-based privacy and destroy plus AFI password protection on the S-series contract, each
 * as an options overload beside a deprecated form without options.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIXS extends IICodeSCommon {

	public byte[] enablePrivacy(byte[] uid, byte options);

	@Deprecated
	public byte[] enablePrivacy(byte[] uid);

	public byte[] destroy(byte[] uid, byte options);

	@Deprecated
	public byte[] destroy(byte[] uid);

	public byte[] passwordProtectAFI(byte options);

	@Deprecated
	public byte[] passwordProtectAFI();

	
}
