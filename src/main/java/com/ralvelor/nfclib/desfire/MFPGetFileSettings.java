/*
 * Requests the settings of one file without needing authentication; both directions use MAC when
 * the session is authenticated and Plain otherwise, and the raw response bytes are kept for the
 * caller to parse.
 */
package com.ralvelor.nfclib.desfire;

class MFPGetFileSettings extends AbstractMIFAREPrimeCommand{

	private byte[] responseBytes;
	private final int fileNumber;

	MFPGetFileSettings(int fileNo){
		this.fileNumber = fileNo;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt){
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)-112,
				DESFireCommandSet.CMD_GET_FILE_SETTINGS,
				(byte)0, (byte)0);
		// The file number is narrowed to a byte, so only its low 8 bits are sent.
		byte header[] = new byte[]{(byte)fileNumber};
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
		return responseBytes;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu){
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		// Stays null until the status check returns and this line runs.
		responseBytes = responseapdu.getResponseData();
		setExecutionOver(true);
	}
}
