package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * ISO/IEC 7816-4 UPDATE BINARY (00 D6): with a file identifier, P1 = 0x80 | its short file
 * identifier (the low five bits of the identifier, least significant byte first) and P2 the offset;
 * without, P1-P2 is a 15-bit offset into the selected file. Like READ BINARY, it is refused in an
 * authenticated session.
 */
class MFPUpdateBinaryCommand extends AbstractMIFAREPrimeCommand {

	/**
	 * File identifier as given; only its first byte is used, and only when it is non-empty.
	 */
	private final byte[] fileId;
	private final int offset;
	private final byte[] data;

	MFPUpdateBinaryCommand(byte[] fid, int offset, byte[] data) {
		if (data == null || data.length == 0) {
			throw new UsageException(Error.DATA_CANNOT_BE_NULL);
		}
		// With a file identifier, P1 carries the short file identifier and the offset gets P2
		// alone (0 to 255). Without one, P1-P2 carry 15 bits (0 to 0x7FFF).
		if (offset < 0 || offset > (fid != null && fid.length != 0 ? 0xFF : 0x7FFF)) {
			throw new UsageException(Error.INVALID_OFFSET);
		}
		this.fileId = fid;
		this.offset = offset;
		this.data = data;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		byte p1;
		if (fileId != null && fileId.length != 0) {
			// Bit 7 tells the card that P1 holds a short file identifier. For example, identifier
			// byte 0x25 keeps its low five bits (0x05) and gives P1 0x85.
			p1 = (byte) (0x80 | (fileId[0] & 0x1F));
		} else {
			// Bit 7 must stay clear here, or the card would read P1 as a short file identifier.
			// For example, offset 0x1234 gives P1 0x12 and P2 0x34.
			p1 = (byte) (offset >> 8 & 0x7F);
		}
		// The byte cast keeps only the low eight bits of the offset for P2.
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x00, DESFireCommandSet.CMD_ISO_UPDATE_BINARY, p1, (byte) offset);
		apdu.setCommandData(data);
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
		if (authenticated) {
			throw new UsageException(Error.COMMAND_NOT_SUPPORTED_IN_AUTH_STATE);
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
		return MFPCard.CommunicationMode.Plain;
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
