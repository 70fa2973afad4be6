/*
 * Reads the version of one key: the number is checked by ParameterValidator at construction, sent
 * as the single header byte, and the first response byte is kept. Both directions use MAC when the
 * session is authenticated and Plain otherwise.
 */
package com.ralvelor.nfclib.desfire;

class MFPGetKeyVersionCommand extends AbstractMIFAREPrimeCommand {

	private final byte keyNumber;
	private byte getKeyVersionResponseData;

	MFPGetKeyVersionCommand(byte keyNo){
		// Validation runs in the constructor, so the key number is checked once, before any APDU
		// is generated.
		ParameterValidator.validateGetKeyVersionKeyNumber(keyNo);
		keyNumber = keyNo;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt){
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)-112,
				DESFireCommandSet.CMD_GET_KEY_VERSION,
				(byte)0, (byte)0);
		byte header[] = new byte[]{keyNumber};
		apdu.setCommandHeader(header);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		MFPCard.CommunicationMode communicationMode;
		if(authenticated){
			communicationMode = MFPCard.CommunicationMode.MAC;
		} else {
			communicationMode = MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		MFPCard.CommunicationMode communicationMode;
		if(authenticated){
			communicationMode = MFPCard.CommunicationMode.MAC;
		} else {
			communicationMode = MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}

	@Override
	public Object returnResponse() {
		// The byte is boxed to a Byte; it is 0 before handleResponse runs.
		return getKeyVersionResponseData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu){
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		// Only the first byte is kept; an empty data array makes this index throw
		// ArrayIndexOutOfBoundsException before the command is marked finished.
		getKeyVersionResponseData = responseapdu.getResponseData()[0];
		setExecutionOver(true);
	}
}
