/*
 * Sends a get-version APDU with no header or data and keeps the raw response bytes; no
 * authentication is needed, and both directions use MAC when authenticated and Plain when not.
 */
package com.ralvelor.nfclib.desfire;

class MFPGetVersionCommand extends AbstractMIFAREPrimeCommand {

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt) {
		return new MIFAREPrimeAPDU((byte)-112,
				DESFireCommandSet.CMD_GET_VERSION,
				(byte)0, (byte)0);
	}

	@Override
	public boolean isAuthenticationRequired(){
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
		return mGetVersionData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu) {
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		// The finished flag is set before the data is stored, both only after the status check
		// returns.
		setExecutionOver(true);
		mGetVersionData = responseapdu.getResponseData();
	}

	/**
	 * Null until handleResponse stores the response data; returnResponse returns this array as is.
	 */
	private byte[] mGetVersionData;
}
