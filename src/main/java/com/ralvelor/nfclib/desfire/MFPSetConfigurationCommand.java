/*
 * Sends a SetConfiguration command in which the option byte goes in the command header and the
 * data bytes go in the payload. The card must be authenticated. The command is sent encrypted and
 * the response comes back MAC-protected. Nothing is returned, since the call's only outcome is its
 * status check.
 */
package com.ralvelor.nfclib.desfire;

class MFPSetConfigurationCommand extends AbstractMIFAREPrimeCommand {

	private final byte option;
	private final byte[] data;

	MFPSetConfigurationCommand(byte option, byte[] data) {
		this.option = option;
		this.data = data;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		// The CLA is 0x90. The option and data come from the constructor unchanged.
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_SET_CONFIG, (byte) 0x00, (byte) 0x00);
		apdu.setCommandHeader(new byte[]{option});
		apdu.setCommandData(data);
		return apdu;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		// The status word is checked before the command is marked as finished.
		Error.checkForISO7816Error(response.getResponseCode());
		
		setExecutionOver(true);		
	}
	
	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean authenticated) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public Object returnResponse() {
		return null;
	}
}
