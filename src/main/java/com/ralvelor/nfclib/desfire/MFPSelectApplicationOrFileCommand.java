package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * As the name suggests, this command is enables to select a DF or EF. In other words,
 * this command can enable to select an application and select a file within
 * a application after selection.
 */
class MFPSelectApplicationOrFileCommand extends AbstractMIFAREPrimeCommand {

	private byte[] fileISOIdentifier;
	private byte[] responseBytes;

	MFPSelectApplicationOrFileCommand(byte[] fileISOIdentifier) {

		this.fileISOIdentifier = fileISOIdentifier;
		
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {

		this.fileISOIdentifier = CustomModules.getUtility().reverseBytes(fileISOIdentifier);
		MIFAREPrimeAPDU apdu;

		apdu = new MIFAREPrimeAPDU((byte) 0x00, DESFireCommandSet.CMD_ISO_SELECT_FILE, (byte) 0x00, (byte) 0x00);
		apdu.setCommandData(this.fileISOIdentifier);		

		return apdu;
	}
	
	@Override
	public boolean isAuthenticationRequired() {

		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		
		// always Plain
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		
		// this mode can always plain
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		
		// return the result object
		return this.responseBytes;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {

		// evaluate the response from PICC
		MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
		Error.checkForISO7816Error(response.getResponseCode());
		this.responseBytes = response.getResponseData();
		setExecutionOver(true);
	}
}
