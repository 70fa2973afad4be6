package com.ralvelor.nfclib.desfire;

/**
 * GetFileIDs (6F) or GetISOFileIDs (61): the file numbers, or the ISO file identifiers (two bytes
 * each, least significant first), of the selected application.
 */
class MFPGetFileIDsCommand extends AbstractMIFAREPrimeCommand {

	private final byte commandCode;
	private byte[] responseBytes;

	/** @param isoFileIDs true for the ISO file identifiers, false for the file numbers */
	MFPGetFileIDsCommand(boolean isoFileIDs) {
		commandCode = isoFileIDs ? (byte) 0x61 : (byte) 0x6F;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt) {
		return new MIFAREPrimeAPDU((byte) 0x90, commandCode, (byte) 0, (byte) 0);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		return authenticated ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return authenticated ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return responseBytes == null ? new byte[0] : responseBytes;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu) {
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		responseBytes = responseapdu.getResponseData();
		setExecutionOver(true);
	}
}
