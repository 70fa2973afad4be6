/*
 * Selects an application by its DF name with ISO 7816 SELECT FILE (P1 0x04, select by name) and
 * keeps the card's reply. Both directions are plain, and no authentication is needed.
 */
package com.ralvelor.nfclib.desfire;

class MFPSelectApplicationByDFName extends AbstractMIFAREPrimeCommand {

	private final byte[] dfName;
	private byte[] responseBytes;

	MFPSelectApplicationByDFName(byte[] aid) {
		dfName = aid;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0, DESFireCommandSet.CMD_ISO_SELECT_FILE,
				(byte) 0x04, (byte) 0x00);

		// The name array is sent as given, without a copy.
		apdu.setCommandData(dfName);

		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticated) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return this.responseBytes;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		// The secure session is reset before the status is checked, so even a failed select leaves
		// no authenticated state behind.
		MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
		Error.checkForISO7816Error(response.getResponseCode());
		this.responseBytes = response.getResponseData();
		setExecutionOver(true);
	}
}
