/*
 * Reads a value file: the header is the file number, and the response bytes become an int through
 * the utility's bytesToInt. Authentication and both communication modes come from the stored value
 * file settings, not from the authenticated argument.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MFPGetValueCommand extends AbstractMIFAREPrimeCommand {

	private final byte fileNumber;
	private int getValueResponseData;
	private final MFPDESFireFile.ValueFileSettings fileSettings;

	MFPGetValueCommand(byte fileNo, MFPDESFireFile.ValueFileSettings valueFileSettings){
		fileNumber = fileNo;
		fileSettings = valueFileSettings;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat fmt){
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)-112,
				DESFireCommandSet.CMD_GET_VALUE,
				(byte)0, (byte)0);
		byte header[] = new byte[]{fileNumber};
		apdu.setCommandHeader(header);
		return apdu;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		// The file's own mode is used when authentication is required and Plain otherwise; the
		// response mode is decided the same way.
		MFPCard.CommunicationMode communicationMode;
		if(isAuthenticationRequired()){
			communicationMode = fileSettings.getCommunicationMode();
		} else {
			communicationMode = MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Authentication is needed only when get-value is disabled and neither read nor read-write
		// access is 14; get-value disabled with read 2 and read-write 3 gives true, while read 14
		// gives false.
		return !fileSettings.isGetValueEnabled() &&
				fileSettings.getReadAccess() != 14 &&
				fileSettings.getReadWriteAccess() != 14;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		MFPCard.CommunicationMode communicationMode;
		if(isAuthenticationRequired()){
			communicationMode = fileSettings.getCommunicationMode();
		} else {
			communicationMode = MFPCard.CommunicationMode.Plain;
		}
		return communicationMode;
	}

	@Override
	public Object returnResponse() {
		// Boxed to an Integer; 0 until handleResponse runs.
		return getValueResponseData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu) {
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		byte[] word = responseapdu.getResponseData();
		// The int is built from the whole response data array, after the status check returns.
		getValueResponseData = CustomModules.getUtility().bytesToInt(word);
		setExecutionOver(true);
	}
}
