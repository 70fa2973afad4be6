/*
 * Extends IICode with password-protected EAS and random-number requests, plus identifiers for five
 * password kinds.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeCommon extends IICode {

	/**
	 * Each identifier is a distinct single bit, from 0x01 up to 0x10, so no two share a value.
	 */
	public static final byte READ_PASSWORD_IDENTIFIER = 0x01;
	public static final byte WRITE_PASSWORD_IDENTIFIER = 0x02;
	public static final byte PRIVACY_PASSWORD_IDENTIFIER = 0x04;
	public static final byte DESTROY_PASSWORD_IDENTIFIER = 0x08;
	public static final byte EASAFI_PASSWORD_IDENTIFIER = 0x10;

	public byte[] passwordProtectEas(byte options);

	@Deprecated
	public byte[] passwordProtectEas();

	public byte[] getRandomNumber(byte options);

	@Deprecated
	public byte[] getRandomNumber();

}
