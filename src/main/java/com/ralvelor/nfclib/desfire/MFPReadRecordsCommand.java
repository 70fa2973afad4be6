/*
 * Builds a ReadRecords APDU from the file number and the two three-byte counts, and decides from
 * the file's access nibbles whether the read goes through secure messaging. The answer's records
 * are kept for returnResponse. When either the read or the read-write right is free, command and
 * response both travel plain whatever the file's mode; otherwise both use that mode. An enciphered
 * answer reaches handleResponse deciphered but still padded and loses its method 2 padding there.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * ReadRecords (AB) from a record file: header FILE_NO | RECORD_NO (3, 0 the newest) | RECORD_COUNT
 * (3, 0 all down to the oldest); the records come oldest first, in the file's communication mode
 * unless the read or read-write access is free.
 */
class MFPReadRecordsCommand extends AbstractMIFAREPrimeCommand {

	private final byte fileNumber;
	private final int recordNumber;
	private final int recordCount;
	private final MFPCard.CommunicationMode commMode;
	private final byte readAccess;
	private final byte readWriteAccess;
	private byte[] records;

	MFPReadRecordsCommand(int fileNo, int recordNumber, int recordCount, MFPCard.CommunicationMode commMode,
			byte readAccess, byte readWriteAccess) {
		ParameterValidator.validateReadDataParams(commMode, (byte) fileNo, recordNumber, recordCount, 0);
		this.fileNumber = (byte) fileNo;
		this.recordNumber = recordNumber;
		this.recordCount = recordCount;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.readWriteAccess = readWriteAccess;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_READ_RECORDS_L4_CHAINING, (byte) 0x00, (byte) 0x00);
		apdu.setCommandHeader(CustomModules.getUtility().append(new byte[]{fileNumber},
				CustomModules.getUtility().intToBytes(recordNumber, 3), CustomModules.getUtility().intToBytes(recordCount, 3)));
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		// One free right, on either read or read-write, is enough to skip authentication.
		return readAccess != 0xE && readWriteAccess != 0xE;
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
		records = response.getResponseData();
		// getResponseCommunicationMode ignores its argument, so passing true just yields the same
		// mode the secure messaging used.
		if (records != null && getResponseCommunicationMode(true) == MFPCard.CommunicationMode.Encrypted) {
			records = CryptoUtil.removeMethod2Padding(records);
		}
		setExecutionOver(true);
	}

	@Override
	public Object returnResponse() {
		// An answer without data gives an empty array rather than null.
		return records == null ? new byte[0] : records;
	}
}
