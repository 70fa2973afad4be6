package com.ralvelor.nfclib.desfire;

/**
 * 
 * This class implements the GetTTStatus command of NTAG424DNA Chip.
 *
 */
class NTAG424DNAGetTTStatusCommand extends AbstractMIFAREPrimeCommand {
	/**
	 * Stays null until handleResponse has run, so returnResponse gives null before the command
	 * completes.
	 */
	private TagTamper tamperStatus;
	
	/**
	 * Generates APDU of the command.
	 */
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		final byte INS_GET_TTSTATUS = (byte)0xF7;

		// CLA 0x90, INS 0xF7 and zero P1/P2; no header or data bytes are added.
		return new MIFAREPrimeAPDU(
				(byte) 0x90, INS_GET_TTSTATUS, (byte) 0, (byte) 0);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		// Encrypted in both directions regardless of the authenticated flag, matching the
		// mandatory authentication above.
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	/**
	 * Handles the Response APDU received
	 */
	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		// The status code is checked before the body is handed to TagTamper.
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		byte[] response = responseAPDU.getResponseData();
		this.tamperStatus = new TagTamper(response);  
		setExecutionOver(true);
	}

	/**
	 * Returns the status of the tag tamper loop
	 */
	@Override
	public Object returnResponse() {
		return tamperStatus;
	}
}
