package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * WriteData (8D) to a data file: header FILE_NO | OFFSET (3) | LENGTH (3), then the data, in the
 * file's communication mode unless the write or read-write access is free.
 */
class MFPWriteDataCommand extends AbstractMIFAREPrimeCommand {

	private final byte fileNumber;
	private final int offset;
	private final byte[] data;
	private final MFPCard.CommunicationMode commMode;
	private final byte writeAccess;
	private final byte readWriteAccess;

	MFPWriteDataCommand(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode,
			byte writeAccess, byte readWriteAccess) {
		if (data == null || data.length == 0) {
			throw new UsageException(Error.DATA_CANNOT_BE_NULL);
		}
		if (commMode == null) {
			throw new UsageException(Error.COMM_MODE_CANNOT_BE_NULL);
		}
		ParameterValidator.validateFileOffsetAndLength(fileNo, offset, data.length);
		this.fileNumber = (byte) fileNo;
		this.offset = offset;
		this.data = data;
		this.commMode = commMode;
		this.writeAccess = writeAccess;
		this.readWriteAccess = readWriteAccess;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0x00, (byte) 0x00);
		apdu.setCommandHeader(CustomModules.getUtility().append(new byte[]{fileNumber},
				CustomModules.getUtility().intToBytes(offset, 3), CustomModules.getUtility().intToBytes(data.length, 3)));
		apdu.setCommandData(data);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return writeAccess != 0xE && readWriteAccess != 0xE;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		return isAuthenticationRequired() ? commMode : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return isAuthenticationRequired() ? commMode : MFPCard.CommunicationMode.Plain;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		return null;
	}
}
