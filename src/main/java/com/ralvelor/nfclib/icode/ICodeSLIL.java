/*
 * SLI-L tag model with 8 blocks of 4 bytes that adds destroy and privacy commands, each sent
 * through the inherited sendCommand with a fixed command byte and an empty payload. The options
 * overloads run ByteHelper checks first, while the deprecated ones send ADDRESSED with no check.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

public class ICodeSLIL extends ICodeLBase implements IICodeSLIL {

	ICodeSLIL(CustomModules module) {
		super(module);
		this.cardType = CardType.ICodeSLIL;
		this.noOfBlocks = 8;
		this.blockSize = 4;
	}

	@Override
	@Deprecated
	public byte[] destroy() {
		// (byte) -71 is 0xB9 unsigned; the options overload below sends the same command byte.
		return sendCommand((byte) -71, ADDRESSED, new byte[] {});
	}

	@Override
	public byte[] destroy(byte options) {
		ByteHelper.requireBit5Or1(options);
		ByteHelper.requireBit5(options);
		return sendCommand((byte) -71, options, new byte[] {});
	}

	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		// (byte) -70 is 0xBA unsigned, shared with the options overload.
		return sendCommand((byte) -70, ADDRESSED, new byte[] {});
	}

	@Override
	public byte[] enablePrivacy(byte options) {
		ByteHelper.requireBit5(options);
		return sendCommand((byte) -70, options, new byte[] {});
	}

}
