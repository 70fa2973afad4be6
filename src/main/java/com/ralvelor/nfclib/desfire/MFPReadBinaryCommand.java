/*
 * Builds an ISO 7816 READ BINARY command for a MIFARE card and keeps the bytes the card returns.
 * generateAPDU validates offset and length, then fills P1 either from the file identifier or from
 * the high bits of the offset, and handleResponse checks the status word before storing the data
 * that returnResponse hands back. No authentication is required, and asking for either
 * communication mode with an authenticated session throws UsageException. The static counters
 * chainState and chainIndex are shared by every instance and advance on each call, while
 * decodeString builds exception messages under TableCipher.lock.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.View;

import com.ralvelor.nfclib.tables.TableCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadBinaryCommand extends AbstractMIFAREPrimeCommand {
	/**
	 * Static, so one pair of counters is shared by all instances; every update takes % 128, which
	 * keeps both values in 0..127.
	 */
	private static int chainState = 0;
	private static int chainIndex = 1;
	/**
	 * decodeString clones this array for each call and reads entries 0 through 17 of the clone.
	 */
	private static int[] decodeKeys = {};
	/**
	 * Null until handleResponse runs; returnResponse hands back this same reference.
	 */
	private byte[] isoReadResponse;
	private final int offset;
	private final int length;
	/**
	 * Not final because generateAPDU replaces it with the result of reverseBytes, so each further
	 * call to generateAPDU works on the array left by the previous call.
	 */
	private byte[] fileId;

	/**
	 * Stores the array reference without copying it; offset and length are only checked when
	 * generateAPDU runs.
	 */
	MFPReadBinaryCommand(byte[] fid, int off, int len) {
		fileId = fid;
		this.offset = off;
		this.length = len;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		int state = chainState;
		int counter = state + 47;
		chainIndex = counter % 128;
		if (counter % 2 == 0) {
			try {
				int unused = ((Object[]) null).length;
			} catch (Throwable th) {
				throw th;
			}
		}
		// A negative offset is rejected before any APDU is built.
		if (offset < 0) {
			throw new UsageException(decodeString(new int[]{}, TextUtils.indexOf("", '0', 0, 0) + 41).intern());
		}
		// A length of zero is rejected as well as a negative one.
		if (length <= 0) {
			throw new UsageException(decodeString(new int[]{}, View.combineMeasuredStates(0, 0) + 36).intern());
		}
		byte p1;
		if (fileId != null) {
			state += 31;
			chainIndex = state % 128;
		}
		if (fileId != null && fileId.length != 0) {
			fileId = CustomModules.getUtility().reverseBytes(fileId);
			// bit 8 set: P1 carries a short file identifier
			p1 = (byte) (0x80 | (fileId[1] & 0x1F));
		} else {
			// P1-P2 carry a 15-bit offset into the current file
			p1 = (byte) ((byte) (this.offset >> 8) & 0x7F);
		}
		// P2 is always the low byte of the offset, even when P1 carries a file identifier, and the
		// length is cast to a byte, so 300 is sent as 0x2C and 256 as 0x00; e.g. offset 0x1234
		// without a file ID gives P1 0x12 and P2 0x34, while offset 0x8100 gives P1 0x01 because
		// bit 15 is masked off.
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0, DESFireCommandSet.CMD_ISO_READ_BINARY, p1, (byte) this.offset, (byte) this.length);
		counter = chainIndex + 101;
		chainState = counter % 128;
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		int counter = chainState + 115;
		chainIndex = counter % 128;
		counter = chainIndex + 47;
		chainState = counter % 128;
		if (counter % 2 != 0) {
			try {
				int unused = 40 / 0;
				return false;
			} catch (Throwable th) {
				throw th;
			}
		}
		return false;
	}

	/**
	 * Rejects authenticated sessions with UsageException, so callers may only use this command on
	 * an unauthenticated channel; otherwise the command goes out in plain mode.
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
		int counter = chainIndex + 111;
		chainState = counter % 128;
		if (counter % 2 != 0) {
			try {
				((MFPReadBinaryCommand) null).superHashCode();
			} catch (Throwable th) {
				throw th;
			}
		}
		if (isAuthenticated) {
			throw new UsageException(decodeString(new int[]{}, 46 - View.resolveSize(0, 0)).intern());
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		counter = chainState + 43;
		chainIndex = counter % 128;
		if (counter % 2 == 0) {
			try {
				int unused = 48 / 0;
				return mode;
			} catch (Throwable th) {
				throw th;
			}
		}
		return mode;
	}

	/**
	 * Applies the same rule to the response as to the command: an authenticated session throws,
	 * otherwise the response is read as plain.
	 */
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
		int counter = chainState + 121;
		chainIndex = counter % 128;
		if (counter % 2 == 0) {
			try {
				int unused = ((Object[]) null).length;
			} catch (Throwable th) {
				throw th;
			}
		}
		if (isAuthenticated) {
			throw new UsageException(decodeString(new int[]{}, View.resolveSizeAndState(0, 0, 0) + 46).intern());
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		counter = chainIndex + 65;
		chainState = counter % 128;
		if (counter % 2 != 0) {
			try {
				((MFPReadBinaryCommand) null).superHashCode();
				return mode;
			} catch (Throwable th) {
				throw th;
			}
		}
		return mode;
	}

	@Override
	public Object returnResponse() {
		int counter = chainState + 105;
		chainIndex = counter % 128;
		byte[] bytes = this.isoReadResponse;
		if (counter % 2 == 0) {
			try {
				int unused = ((Object[]) null).length;
			} catch (Throwable th) {
				throw th;
			}
		}
		return bytes;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		int counter = chainIndex + 111;

		chainState = counter % 128;
		// The status word is checked first, so an error status throws before any data is stored;
		// the two branches differ only in the flag passed to setExecutionOver, chosen by the
		// parity of chainIndex + 111.
		if (counter % 2 != 0) {
			Error.checkForISO7816Error(response.getResponseCode());
			setExecutionOver(false);
			this.isoReadResponse = response.getResponseData();
		} else {
			Error.checkForISO7816Error(response.getResponseCode());
			setExecutionOver(true);
			this.isoReadResponse = response.getResponseData();
		}

	}

	/**
	 * Reads encoded two ints at a time as one 64-bit block split into two 32-bit halves, runs 16
	 * rounds that mix one half with a substituted and keyed copy of the other, then swaps the
	 * halves and mixes in keys[16] and keys[17]. Each block yields four chars, and the result is
	 * cut to charCount. The lock is needed because the work happens in TableCipher's static fields
	 * index, seq and state. encoded must have an even length, since index + 1 is read.
	 */
	private static String decodeString(int[] encoded, int charCount) {
		String str;
		synchronized (TableCipher.lock) {
			char[] block = new char[4];
			char[] out = new char[encoded.length << 1];
			int[] keys = (int[]) decodeKeys.clone();
			TableCipher.index = 0;
			while (TableCipher.index < encoded.length) {
				block[0] = (char) (encoded[TableCipher.index] >> 16);
				block[1] = (char) encoded[TableCipher.index];
				block[2] = (char) (encoded[TableCipher.index + 1] >> 16);
				block[3] = (char) encoded[TableCipher.index + 1];
				TableCipher.seq = (block[0] << 16) + block[1];
				TableCipher.state = (block[2] << 16) + block[3];
				TableCipher.reverse(keys);
				for (int step = 0; step < 16; step++) {
					TableCipher.seq ^= keys[step];
					TableCipher.state = TableCipher.substitute(TableCipher.seq) ^ TableCipher.state;
					int swap = TableCipher.seq;
					TableCipher.seq = TableCipher.state;
					TableCipher.state = swap;
				}
				int swap = TableCipher.seq;
				TableCipher.seq = TableCipher.state;
				TableCipher.state = swap;
				TableCipher.state = swap ^ keys[16];
				TableCipher.seq ^= keys[17];
				block[0] = (char) (TableCipher.seq >>> 16);
				block[1] = (char) TableCipher.seq;
				block[2] = (char) (TableCipher.state >>> 16);
				block[3] = (char) TableCipher.state;
				TableCipher.reverse(keys);
				out[TableCipher.index << 1] = block[0];
				out[(TableCipher.index << 1) + 1] = block[1];
				out[(TableCipher.index << 1) + 2] = block[2];
				out[(TableCipher.index << 1) + 3] = block[3];
				TableCipher.index += 2;
			}
			// out holds two chars per int, so Math.min stops charCount from reaching past what was
			// produced.
			str = new String(out, 0, Math.min(charCount, out.length));
		}
		return str;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
