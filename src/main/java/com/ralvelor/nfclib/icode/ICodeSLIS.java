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
		byte command[] = sendCommand((byte) -88, options, new byte[] {});
		return command;
	}

	@Override
	@Deprecated
	public byte[] destroy() {
		byte command[] = sendCommand((byte) -71, (byte) 32, new byte[] {});
		return command;
	}

	@Override
	public byte[] destroy(byte options) {
		ByteHelper.requireBit5(options);
		byte command[] = sendCommand((byte) -71, options, new byte[] {});
		return command;
	}

	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		byte command[] = sendCommand((byte) -70, (byte) 32, new byte[] {});
		return command;
	}

	@Override
	public byte[] enablePrivacy(byte options) {
		ByteHelper.requireBit5(options);
		byte command[] = sendCommand((byte) -70, options, new byte[] {});
		return command;
	}

}
