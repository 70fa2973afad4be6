/*
 * SLI-S tag model with 40 blocks of 4 bytes that adds EPC read, destroy and privacy commands. Each
 * method forwards a fixed command byte and an empty payload to the inherited sendCommand; the
 * options overloads pass the caller's byte through ByteHelper.requireBit5 first, while the
 * deprecated ones send ADDRESSED unchecked.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

public class ICodeSLIS extends ICodeSBase implements IICodeSLIS {

	ICodeSLIS(CustomModules module) {
		super(module);
		this.cardType = CardType.ICodeSLIS;
		this.noOfBlocks = 40;
		this.blockSize = 4;
	}

	@Override
	public byte[] readEPC( byte options) {
		ByteHelper.requireBit5(options);
		// (byte) -88 is 0xA8 unsigned.
		return sendCommand((byte) -88, options, new byte[] {});
	}

	@Override
	@Deprecated
	public byte[] destroy() {
		return sendCommand((byte) -71, ADDRESSED, new byte[] {});
	}

	@Override
	public byte[] destroy(byte options) {
		ByteHelper.requireBit5(options);
		return sendCommand((byte) -71, options, new byte[] {});
	}

	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		return sendCommand((byte) -70, ADDRESSED, new byte[] {});
	}

	@Override
	public byte[] enablePrivacy(byte options) {
		ByteHelper.requireBit5(options);
		return sendCommand((byte) -70, options, new byte[] {});
	}

}
