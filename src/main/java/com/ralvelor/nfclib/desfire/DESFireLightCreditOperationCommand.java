/*
 * Builds the credit command for one value file and works out how it must be sent. generateAPDU
 * puts the file number in the command header and the amount in the data. The access rights in the
 * supplied file settings decide whether authentication is needed, and that in turn picks the
 * command and response modes; handleResponse checks the status and marks the command finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * 
 * Command to perform the credit operation on a value file.
 * 
 */

class DESFireLightCreditOperationCommand extends AbstractMIFAREPrimeCommand {
   
    /**
     * Amount to add, sent as the four bytes returned by intToBytes, so the byte order comes from
     * that utility.
     */
    private final int value;
    private final byte fileNumber;
    /**
     * Access rights and communication mode of the target file, read by every authentication and
     * mode decision below.
     */
    private final MFPDESFireFile.FileSettings fileSettings;
    
    DESFireLightCreditOperationCommand(byte fileNo,int value, MFPDESFireFile.FileSettings fileSettings){
    	this.fileNumber = fileNo;
        this.value = value;
        this.fileSettings = fileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format)  {
    MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90,
    	DESFireCommandSet.CMD_CREDIT, (byte)0x00, (byte)0x00);
    	apdu.setCommandHeader(new byte[]{fileNumber});
        apdu.setCommandData(CustomModules.getUtility().intToBytes(value, 4));
        return apdu;
    }

	@Override
	public boolean isAuthenticationRequired() {
		// Authentication is not needed when either the write or the read-write access field equals
		// 0x0E; any other values in both fields make it required.
		if( fileSettings.getWriteAccess() == 0x0E || 
				fileSettings.getReadWriteAccess() == 0x0E )
			return false;
		return true;
	}
	
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isISOCommand) {
		MFPCard.CommunicationMode comMode = MFPCard.CommunicationMode.Plain;
		// Without authentication both directions stay plain; with it, the file's configured mode
		// is used.
		if(isAuthenticationRequired()){
			comMode = fileSettings.getCommunicationMode();
		}
		return comMode;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
        // The status is checked first, and only then is the command marked as over.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
	}

	@Override public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isISOCommand) {
		MFPCard.CommunicationMode comMode = MFPCard.CommunicationMode.Plain;
		if(isAuthenticationRequired()){
			comMode = fileSettings.getCommunicationMode();
		}
		return comMode;
	}
	
	/**
	 * A credit returns no payload, so the result is always null.
	 */
	@Override public Object returnResponse() {
		return null;	
	}
}
