package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * WriteData (8D) to a data file: header FILE_NO | OFFSET (3) | LENGTH (3), then the data, in the
 * file's communication mode unless the write or read-write access is free. The same frame writes
 * a record: WriteRecord (8B) into the transaction's new record, UpdateRecord (BA) with the record
 * number (3, 0 the newest) after FILE_NO.
 */
class MFPWriteDataCommand extends AbstractMIFAREPrimeCommand {

	private final byte fileNumber;
	private final int offset;
	private final byte[] data;
	private final MFPCard.CommunicationMode commMode;
	private final byte writeAccess;
	private final byte readWriteAccess;
	private final byte commandCode;
	private final int recordNumber;

	MFPWriteDataCommand(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode,
			byte writeAccess, byte readWriteAccess) {
		// recordNumber -1 leaves the record number out of the header.
		this(DESFireCommandSet.CMD_WRITE_DATA_L4_CHAINING, -1, fileNo, offset, data, commMode, writeAccess, readWriteAccess);
	}

	/** @param recordNumber the record UpdateRecord changes, -1 for WriteData and WriteRecord */
	MFPWriteDataCommand(byte commandCode, int recordNumber, int fileNo, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte writeAccess, byte readWriteAccess) {
		if (data == null || data.length == 0) {
			throw new UsageException(Error.DATA_CANNOT_BE_NULL);
		}
		if (commMode == null) {
			throw new UsageException(Error.COMM_MODE_CANNOT_BE_NULL);
		}
		// This runs before the byte cast below, so the file number is narrowed only after the
		// check.
		ParameterValidator.validateFileOffsetAndLength(fileNo, offset, data.length);
		this.fileNumber = (byte) fileNo;
		this.offset = offset;
		this.data = data;
		this.commMode = commMode;
		this.writeAccess = writeAccess;
		this.readWriteAccess = readWriteAccess;
		this.commandCode = commandCode;
		this.recordNumber = recordNumber;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, commandCode, (byte) 0x00, (byte) 0x00);
		// The header is 7 bytes, or 10 with a record number: the 3-byte record number goes between
		// FILE_NO and OFFSET only when recordNumber is 0 or more.
		apdu.setCommandHeader(CustomModules.getUtility().append(new byte[]{fileNumber},
				recordNumber < 0 ? null : CustomModules.getUtility().intToBytes(recordNumber, 3),
				CustomModules.getUtility().intToBytes(offset, 3), CustomModules.getUtility().intToBytes(data.length, 3)));
		apdu.setCommandData(data);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		// 0xE is free access. If either the write right or the read-write right is free, the write
		// needs no session.
		return writeAccess != 0xE && readWriteAccess != 0xE;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		// Free access always goes plain, whatever mode the file is set to. The file's mode applies
		// only when a key is needed.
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
