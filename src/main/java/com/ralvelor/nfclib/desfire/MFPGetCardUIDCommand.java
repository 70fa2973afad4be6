/*
 * Asks the card for its UID with no header or data, encrypted both ways after authentication, and
 * keeps the first 7 response bytes.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

class MFPGetCardUIDCommand extends AbstractMIFAREPrimeCommand {

	private byte[] getCardUIDData;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt) {
		return new MIFAREPrimeAPDU((byte) -112,
				DESFireCommandSet.CMD_GET_CARD_UID,
				(byte) 0, (byte) 0);
	}

	@Override
	public boolean isAuthenticationRequired(){
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public Object returnResponse() {
		return getCardUIDData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu) {
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		byte[] data = responseapdu.getResponseData();
		// Null data or fewer than 7 bytes leave getCardUIDData unchanged, null on a fresh command;
		// longer data is cut, so 10 bytes give bytes 0 to 6.
		if ((data != null) && (data.length >= 7)) {
			getCardUIDData = Arrays.copyOfRange(data, 0, 7);
		}
		setExecutionOver(true);
	}
}
