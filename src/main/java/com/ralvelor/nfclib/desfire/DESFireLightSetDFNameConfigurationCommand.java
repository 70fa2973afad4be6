package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/*
 * Sets the DF name configuration (P1 = 0x06).
 * Data: option byte (0x80 if an ISO file ID is given, ORed with the DF name length),
 * DF name (max. 16 bytes), optional ISO file ID (max. 2 bytes) at index 17.
 * */

class DESFireLightSetDFNameConfigurationCommand extends AbstractMIFAREPrimeCommand {
    private final byte[] mData;
    private final byte[] dfName;
    private final byte[] isoFileID;

	DESFireLightSetDFNameConfigurationCommand(byte[] dfName, byte[] isoFileId) {
		this.dfName = dfName;
		this.isoFileID = isoFileId;
		mData = constructData();
    }

	@Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90, DESFireCommandSet.CMD_SET_CONFIG, (byte)0x00, (byte)0x00);
        apdu.setCommandHeader(new byte[]{0x06});
        apdu.setCommandData(mData);
        return apdu;
    }

	@Override public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isISOCommand) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
	}
	
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isISOCommand) {
		return MFPCard.CommunicationMode.Plain;
	}
	
	@Override
	public Object returnResponse() {
		return null;
	}
	
    private byte[] constructData() {
        byte[] data = new byte[19]; // 1 option byte + 16 bytes DF name + 2 bytes ISO file ID
        Arrays.fill(data,(byte)0x00);
        
        if(isoFileID!=null)
        	data[0] = (byte) 0x80; // ISO file ID present

       	data[0] = (byte) (data[0] | (byte)(dfName.length));

       	int destPos = 1, srcPos = 0;
       	System.arraycopy(dfName,srcPos,data,destPos,dfName.length);
       	
       	if(isoFileID!=null){
       		destPos = 16+1; srcPos = 0; // 1 Byte Options + 16 Bytes DF Name
       		System.arraycopy(isoFileID,srcPos,data,destPos,isoFileID.length);
       	}
       	
        return data;
    }
}
