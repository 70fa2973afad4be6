package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * 
 * This class implements the get file counter command of NTAG424DNA Chip.
 *
 */
class NTAG424GetFileCounters extends AbstractMIFAREPrimeCommand {

    private final int fileNumber;

	private final byte sdmReadAccess;
	
	private final byte sdmCtrAccess;
	
	private final MFPCard.CommunicationMode mCommunicationMode;
	
	private byte[] getFileCounterResponse;

	 /**
     * Constructor
     *
     * @param fileNumber
     * 			File Number
     * @param fileSettings
     * 			Settings of the file, providing the communication mode and SDM access rights
     */
	NTAG424GetFileCounters(int fileNumber, NTAG424DNAFileSettings fileSettings) {
        // fileSettings must be non-null and its SDM access rights at least 2 bytes long, or
        // construction throws.
        this.fileNumber = fileNumber;
        
		this.mCommunicationMode = fileSettings.getCommunicationMode();
		
        byte[] data = fileSettings.getSdmAccessRights();
        // The mask after the shift removes sign extension. Example: data[1] = (byte)0xE3 gives
        // 0x0E, not 0xFE.
        this.sdmReadAccess = (byte) ((data[1] >> 4)&0xF);
        this.sdmCtrAccess =  (byte) (data[0]&0xF);
    }

    /**
     * Generates APDU of the command.
     */
    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(
                (byte) 0x90, DESFireCommandSet.CMD_GET_FILE_COUNTERS, (byte) 0, (byte) 0);

        // Only the low 8 bits of fileNumber are sent, as the single header byte.
        apdu.setCommandHeader(new byte[] { (byte) fileNumber });
        return apdu;
    }

    @Override
	public boolean isAuthenticationRequired() {
		// Authentication is required only when neither nibble is 0x0E. If either is 0x0E, both
		// directions fall back to Plain.
		return (sdmReadAccess != 0x0E && sdmCtrAccess != 0x0E);
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		if (sdmReadAccess != 0x0E && sdmCtrAccess != 0x0E)
			return mCommunicationMode;
		else
		{
			return MFPCard.CommunicationMode.Plain;
		}	
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		if (sdmReadAccess != 0x0E && sdmCtrAccess != 0x0E)
			return mCommunicationMode;
		else
			return MFPCard.CommunicationMode.Plain;	
	}
    
	 /**
     * Returns the counter data received as response to get file counter command
     */
    @Override
    public Object returnResponse() {
        return getFileCounterResponse;
    }

    /**
     * Parse Response APDU for this command.
     */
    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        byte[] response = responseAPDU.getResponseData();
        // Only the first 5 bytes are kept. A null or shorter body leaves the result null while
        // still ending execution.
        if (response != null &&  response.length >= 5) {
            getFileCounterResponse = Arrays.copyOfRange(response, 0, 5);
        }
        setExecutionOver(true);
    }

}
