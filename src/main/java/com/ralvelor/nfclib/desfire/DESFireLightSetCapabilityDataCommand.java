/*
 * Builds the set-configuration command that writes capability data. The constructor fixes the
 * ten-byte payload once, and generateAPDU reuses it on each call. The command always demands
 * authentication, is sent encrypted and gets a plain answer that is only checked for an error
 * status.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/*
 * Sets the capability data (P1 = 0x05).
 * Data: 10 bytes, format bit (0x02) at index 4 and the capability setting at indices 8 and 9.
 * */

class DESFireLightSetCapabilityDataCommand extends AbstractMIFAREPrimeCommand {
    /**
     * Payload built once by the constructor; it cannot change afterwards.
     */
    private final byte[] mData;
    
	/**
	 * capabilitySetting must have at least two bytes; only its first two are used, and a shorter
	 * array makes constructData throw an index error.
	 */
	public DESFireLightSetCapabilityDataCommand(boolean includeFormatBit,byte[] capabilitySetting) {
		mData = constructData(includeFormatBit,capabilitySetting);
    }
	
	@Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90, DESFireCommandSet.CMD_SET_CONFIG, (byte)0x00, (byte)0x00);
        apdu.setCommandHeader(new byte[]{0x05});
        apdu.setCommandData(mData);
        return apdu;
    }

	@Override public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isISOCommand) {
		// The command is always sent encrypted, whatever the isISOCommand flag says.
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
	
	private byte[] constructData(boolean includeFormatBit, byte[] capabilitySetting) {
        // Unset bytes stay zero; for example, includeFormatBit true with setting {A,B} gives 00 00
        // 00 00 02 00 00 00 A B.
        byte[] data = new byte[10];
        if(includeFormatBit)
        	data[4] = (byte)0x02;
       	data[8] = capabilitySetting[0];
       	data[9] = capabilitySetting[1];
        System.out.println(CustomModules.getUtility().byteToHexString(data));
        return data;
    }
}
