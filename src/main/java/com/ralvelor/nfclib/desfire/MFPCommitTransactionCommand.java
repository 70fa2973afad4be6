package com.ralvelor.nfclib.desfire;

/**
 * CommitTransaction (C7) or AbortTransaction (A7) of the selected application: a commit makes the
 * changes of the transaction to backup, value and record files valid, an abort drops them. The
 * commit's option 01 asks for the transaction MAC counter (4) and value (8) when the application
 * has a transaction MAC file. MAC mode in a session.
 */
class MFPCommitTransactionCommand extends AbstractMIFAREPrimeCommand {

	private final boolean commit;
	private final boolean returnTransactionMAC;
	private byte[] responseData;

	MFPCommitTransactionCommand(boolean commit, boolean returnTransactionMAC) {
		this.commit = commit;
		this.returnTransactionMAC = returnTransactionMAC;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, commit ? (byte) 0xC7 : (byte) 0xA7, (byte) 0x00, (byte) 0x00);
		if (commit) {
			apdu.setCommandHeader(new byte[]{(byte) (returnTransactionMAC ? 1 : 0)});
		}
		return apdu;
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
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());
		responseData = response.getResponseData();
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		return responseData == null ? new byte[0] : responseData;
	}
}
