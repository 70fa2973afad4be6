/*
 * Writes two user SAK bytes through SetConfiguration with fixed header option 0x03. The bytes
 * travel encrypted and the plain response is only checked for an error status.
 */
package com.ralvelor.nfclib.desfire;

class MFPSetUserSAKCommand extends AbstractMIFAREPrimeCommand {

	byte userSAK1;
	byte userSAK2;
	private final  byte[] mData;

	MFPSetUserSAKCommand(byte userSAK1, byte userSAK2) {
		this.userSAK1 = userSAK1;
		this.userSAK2 = userSAK2;
		// The payload is built once here, so changing userSAK1 or userSAK2 afterwards does not
		// change what generateAPDU sends.
		mData = new byte[] {userSAK1, userSAK2};
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_SET_CONFIG, (byte) 0x00, (byte) 0x00);
		apdu.setCommandHeader(new byte[] { (byte) 0x03 });
		apdu.setCommandData(mData);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			boolean authenticated) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return null;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());
		setExecutionOver(true);
	}

}
