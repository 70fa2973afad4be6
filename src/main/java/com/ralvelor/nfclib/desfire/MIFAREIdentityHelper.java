/*
 * Adapts the EV2 card handling to 128-byte PICC frames. It reports no key as an originality key
 * and switches read and write data to their L4 chaining commands. ISO file selection is run with
 * the EV2 authenticated flag cleared, and the flag is then put back.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * DESFire EV2 variant for MIFARE Identity cards, using 128 byte PICC frames.
 */
class MIFAREIdentityHelper extends DESFireEV2{

	MIFAREIdentityHelper(CustomModules customModules) {
		super(customModules);
		// This runs after the parent constructor, so the 128-byte frame size is what takes effect.
		setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
	}

	@Override
	boolean isGivenKeyIsOriginalityKey(int keyNumber) {
		return false;
	}

	@Override
	byte getProperFrameCommand(byte cmd) {
		// Only read and write data are remapped, and every other command keeps the parent's
		// choice.
		switch (cmd) {

		case DESFireCommandSet.CMD_READ_DATA:
			return DESFireCommandSet.CMD_READ_DATA_L4_CHAINING;

		case DESFireCommandSet.CMD_WRITE_DATA:
			return DESFireCommandSet.CMD_WRITE_DATA_L4_CHAINING;

		default:
			return super.getProperFrameCommand(cmd);
		}
	}


	@Override
	public byte[] isoSelectFile(boolean isMasterCardSelect,
			byte selectByte,
			boolean firstOrOnly, byte APDU[]) {

		// select without EV2 secure messaging, then restore the state
		boolean isEV2Authed = mIsEv2Authenticated;

		mIsEv2Authenticated = false;

		byte fcibyte[] = super.isoSelectFile(isMasterCardSelect, selectByte, firstOrOnly, APDU);

		// The caller's flag is put back so that later commands see the same authentication state
		// as before.
		mIsEv2Authenticated = isEV2Authed;

		return fcibyte;
	}
}
