/*
 * Builds the limited credit command for a value file, using the value-file form of the settings
 * rather than the generic one. generateAPDU places the file number in the header and a four-byte
 * amount in the data. Whether a secured session is needed comes from the write and read-write
 * access fields. That decision then sets the command and response modes, plain or the file's
 * configured one.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * 
 * Command to perform the limited credit operation on a value file.
 * 
 */

class DESFireLightLimitedCreditOperationCommand extends AbstractMIFAREPrimeCommand {
   
    private final int value;
    private final byte fileNumber;
    /**
     * Value-file settings give the same access and mode getters that the other two value commands
     * read from generic file settings.
     */
    private final MFPDESFireFile.ValueFileSettings valueFileSettings;
    
    DESFireLightLimitedCreditOperationCommand(byte fileNo_,int value_, MFPDESFireFile.ValueFileSettings valueFileSettings){
    	fileNumber = fileNo_;
        value = value_;
        this.valueFileSettings = valueFileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format)  {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90,
        		DESFireCommandSet.CMD_LIMITED_CREDIT, (byte)0x00, (byte)0x00);
        	apdu.setCommandHeader(new byte[]{fileNumber});
        	apdu.setCommandData(CustomModules.getUtility().intToBytes(value, 4));
        return apdu;
    }

	@Override
	public boolean isAuthenticationRequired() {
		// Returns false when either access field equals 0x0E; if, for example, write access is
		// 0x0E and read-write is not, the command still goes unauthenticated.
		if(valueFileSettings.getWriteAccess() == 0x0E || 
				valueFileSettings.getReadWriteAccess() == 0x0E)
			return false;
		return true;
	}
	
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isISOCommand) {
		MFPCard.CommunicationMode comMode = MFPCard.CommunicationMode.Plain;
		// Plain is the default, replaced by the file's mode only when authentication is required.
		if(isAuthenticationRequired()){
			comMode = valueFileSettings.getCommunicationMode();
		}
		return comMode;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
	}

	@Override public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isISOCommand) {
		MFPCard.CommunicationMode comMode = MFPCard.CommunicationMode.Plain;
		if(isAuthenticationRequired()){
			comMode = valueFileSettings.getCommunicationMode();
		}
		return comMode;
	}
	
	/**
	 * Limited credit returns no payload, so null is the only result.
	 */
	@Override public Object returnResponse() {
		return null;	
	}
}
