package com.ralvelor.nfclib.desfire;

/**
 * 
 * This class indicates the necessary parameters for the MIFARE Prime card
 * 
 *
 */
class MIFAREPrimeAPDU extends CommandAPDU {

	private MFPCard.CommunicationMode commandCommunicationMode;
	private MFPCard.CommunicationMode responseCommunicationMode;

	MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2) {
		super(cla, ins, p1, p2);
	}

	MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2,
			byte le) {
		super(cla, ins, p1, p2, le);
	}

	/**
	 * Sets the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode} of the Response Payload.
	 */
	public void setResponseCommunicationMode(MFPCard.CommunicationMode communicationMode) {
		this.responseCommunicationMode = communicationMode;
	}

	/**
	 * Gets the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode} of the Response Payload.
	 *
	 * @return the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode}
	 */
	MFPCard.CommunicationMode getResponseCommunicationMode(){
		return responseCommunicationMode;
	}

	/**
	 * Sets the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode} of the Command Payload.
	 *
	 * @param communicationMode the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode}
	 */
	public void setCommandCommunicationMode(MFPCard.CommunicationMode communicationMode) {
		this.commandCommunicationMode = communicationMode;
	}

	/**
	 * Gets the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode} of the Command Payload.
	 *
	 * @return the {@link com.ralvelor.nfclib.desfire.MFPCard.CommunicationMode}
	 */
	MFPCard.CommunicationMode getCommandCommunicationMode(){
		return commandCommunicationMode;
	}
}
