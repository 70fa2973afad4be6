/*
 * Builds a delete-file APDU whose header is only the file number, requiring authentication, with
 * MAC on the command and a plain response, and keeps whatever data the card returns.
 */
package com.ralvelor.nfclib.desfire;

class MFPDeleteTransactionMacFileCommand extends AbstractMIFAREPrimeCommand{
	private final byte mFileNumber;
	private byte[] deleteTmacResponse;

	MFPDeleteTransactionMacFileCommand(final int fileNumber){
		// Narrowed here once, so a number above 255 keeps only its low 8 bits; 257 becomes 1.
		mFileNumber = (byte) fileNumber;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat fmt){
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)-112,
				DESFireCommandSet.CMD_DELETE_FILE,
				(byte)0, (byte)0);
		byte header[] = new byte[]{ mFileNumber};
		apdu.setCommandHeader(header);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired(){
		return true;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu){
		// The data and finished flag are set only after the status check returns.
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		deleteTmacResponse = responseapdu.getResponseData();
		setExecutionOver(true);
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {
		return deleteTmacResponse;
	}
}
