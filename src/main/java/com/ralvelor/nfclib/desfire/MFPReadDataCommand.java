/*
 * Builds a native DESFire ReadData command for one file, offset and length, and keeps the data the
 * card returns. A constructor validates its arguments through ParameterValidator, either against
 * the file's settings or against explicit values, and records the communication mode and the read
 * and read-write access rights. Those rights decide whether authentication is needed, which in
 * turn decides whether the file's mode or plain mode is used for both directions. handleResponse
 * checks the status, trims or unpads the data and marks the command finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class MFPReadDataCommand extends AbstractMIFAREPrimeCommand {

	private final byte fileNumber;
	private final int offset;
	private final int length;
	private final MFPCard.CommunicationMode commMode;
	private final byte readAccess;
	private final byte readWriteAccess;
	/**
	 * Null until handleResponse stores the card's data.
	 */
	private byte[] readDataResponse;

	MFPReadDataCommand(byte fileId, int offset, int length, MFPDESFireFile.FileSettings fs) {
		ParameterValidator.validateReadDataParamsWithFileSettings(fileId, offset,
				length, fs);
		this.fileNumber = fileId;
		this.offset = offset;
		this.length = length;
		commMode = fs.getCommunicationMode();
		readAccess = fs.readAccess;
		readWriteAccess = fs.readWriteAccess;

	}

	MFPReadDataCommand(byte fileId, int offset, int length,
			MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess,
			int keyVersion) {
		ParameterValidator.validateReadDataParams(commMode, fileId, offset,
				length, keyVersion);
		this.fileNumber = fileId;
		this.offset = offset;
		this.length = length;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.readWriteAccess = readWriteAccess;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		// Payload format:
		// | FILE_NO | OFFSET | LENGTH |

		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_READ_DATA_L4_CHAINING,
				(byte) 0x00, (byte) 0x00);
		// Header is one file-number byte followed by three bytes each of offset and length, 7
		// bytes in all; e.g. file 3, offset 16, length 32 gives 03 then intToBytes(16, 3) then
		// intToBytes(32, 3).
		byte[] header = new byte[1];
		header[0] = this.fileNumber;

		header = CustomModules.getUtility().append(new byte[][]{header,
				CustomModules.getUtility().intToBytes(offset, 3)});

		header = CustomModules.getUtility().append(new byte[][]{header,
				CustomModules.getUtility().intToBytes(length, 3)});

		apdu.setCommandHeader(header);

		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {

		// Access value 0xE means free access, so authentication is needed only when neither right
		// is free; e.g. read 0x1 with read-write 0xE needs none.
		if (readAccess != 0xE && readWriteAccess != 0xE) {
			return true;
		}
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
		// With free access the command stays plain whatever the file's mode or the session state.
		if (isAuthenticationRequired()) {
			return commMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticated) {
		if (isAuthenticationRequired()) {
			return commMode;
		}
		return MFPCard.CommunicationMode.Plain;

	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());

		// Arrays.copyOfRange always returns exactly length bytes, so longer data loses its tail
		// and shorter data is filled out with zero bytes.
		this.readDataResponse = response.getResponseData();
		// length 0 reads to the end of the file: only the padding of full mode is dropped
		if (readDataResponse != null && readDataResponse.length != 0 && length != 0)
			this.readDataResponse = Arrays.copyOfRange(readDataResponse, 0,
					length);
		else if (readDataResponse != null && getResponseCommunicationMode(true) == MFPCard.CommunicationMode.Encrypted)
			this.readDataResponse = CryptoUtil.removeMethod2Padding(readDataResponse);
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		return this.readDataResponse;
	}
}
