/*
 * Writes a user ATS through SetConfiguration with a fixed header option. The card must be
 * authenticated. The ATS bytes are sent encrypted and the response is read in plain mode. The
 * command yields no result object, and completion follows the status check.
 */
package com.ralvelor.nfclib.desfire;

class MFPSetUserATSCommand extends AbstractMIFAREPrimeCommand {

	private final byte[] mData;

	MFPSetUserATSCommand(byte[] data) {
		mData = data;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_SET_CONFIG, (byte) 0x00, (byte) 0x00);
		// The option 0x02 is fixed here, so callers supply only the data bytes.
		apdu.setCommandHeader(new byte[] { (byte) 0x02 });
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
