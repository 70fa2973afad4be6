/*
 * Builds the READ_SIG command asking the card for the signature at address 0x00 and checks that
 * exactly 56 bytes come back. The mode getters store whether the session is authenticated, and
 * handleResponse reads that flag to decide whether to strip padding, so one of them must run
 * before handleResponse. Authentication is never required: an unauthenticated session uses plain
 * mode, an authenticated one uses encrypted mode. Static counters shared by all instances advance
 * on each call, and decodeString builds the exception message under MiscState.lock.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;

import com.ralvelor.nfclib.tables.MiscState;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadSignatureCommand extends AbstractMIFAREPrimeCommand {

	private static int chainState = 0;
	private static int chainIndex = 1;
	/**
	 * decodeString reads this as a table of modulus rows by modulus columns, so modulus 5 gives
	 * positions 0 to 24.
	 */
	private static char[] decodeTable = {};
	private static char modulus = 5;
	private byte[] readSignatureResponse;
	/**
	 * Written by both mode getters and read by handleResponse; false if neither getter has run.
	 */
	private boolean isAuthenticated;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_READ_SIG,
				(byte) 0x00, (byte) 0x00);
		byte[] header = new byte[1];
		// The single data byte is the signature address, 0x00.
		header[0] = (byte) 0x00;
		apdu.setCommandHeader(header);
		int n = chainIndex + 5;
		chainState = n % 128;

		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		int state = chainState;
		int counter = state + 91;
		chainIndex = counter % 128;
		state += 87;
		chainIndex = state % 128;
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
		// Recorded so that handleResponse knows whether the reply is padded.
		this.isAuthenticated = isAuthenticated;
		if (!isAuthenticated) {
			int counter = chainState + 3;
			chainIndex = counter % 128;
			return MFPCard.CommunicationMode.Plain;
		}
		int counter = chainState + 31;
		chainIndex = counter % 128;
		if (counter % 2 == 0) {
			try {
				int unused = 35 / 0;
				return MFPCard.CommunicationMode.Encrypted;
			} catch (Throwable th) {
				throw th;
			}
		}
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticated) {
		int counter = chainState + 99;
		chainIndex = counter % 128;
		this.isAuthenticated = isAuthenticated;
		if (counter % 2 == 0) {
			try {
				((MFPReadSignatureCommand) null).superHashCode();
			} catch (Throwable th) {
				throw th;
			}
		}
		if (!isAuthenticated) {
			return MFPCard.CommunicationMode.Plain;
		}
		counter = chainState + 125;
		chainIndex = counter % 128;
		if (counter % 2 == 0) {
			try {
				((MFPReadSignatureCommand) null).superHashCode();
				return MFPCard.CommunicationMode.Encrypted;
			} catch (Throwable th) {
				throw th;
			}
		}
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public Object returnResponse() {
		int index = chainIndex;
		int counter = index + 19;
		chainState = counter % 128;
		byte[] response = this.readSignatureResponse;
		index += 35;
		chainState = index % 128;
		if (index % 2 != 0) {
			try {
				int unused = 50 / 0;
				return response;
			} catch (Throwable th) {
				throw th;
			}
		}
		return response;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		int counter = chainState + 75;
		chainIndex = counter % 128;
		Error.checkForISO7816Error(response.getResponseCode());
		this.readSignatureResponse = response.getResponseData();
		if (counter % 2 == 0) {
			try {
				int unused = 60 / 0;
			} catch (Throwable th) {
				throw th;
			}
		}
		if (this.isAuthenticated) {
			// an encrypted response carries method 2 padding
			this.readSignatureResponse = CryptoUtil
					.removeMethod2Padding(this.readSignatureResponse);
			counter = chainState + 57;
			chainIndex = counter % 128;
		}

		// Any length other than 56 after unpadding throws UsageException, and the command is then
		// never marked finished.
		if (this.readSignatureResponse.length != 56) {
			throw new UsageException(decodeString((byte) (TextUtils.getTrimmedLength("") + 70), "",
					54 - TextUtils.lastIndexOf("", '0', 0)).intern());
		}
		setExecutionOver(true);
		counter = chainIndex + 109;
		chainState = counter % 128;
		if (counter % 2 != 0) {
			try {
				((MFPReadSignatureCommand) null).superHashCode();
			} catch (Throwable th) {
				throw th;
			}
		}
	}

	/**
	 * Returns "" for null or empty input; otherwise charCount chars are produced, so input must
	 * hold at least that many. An odd last char is only shifted. Each pair is either shifted if
	 * both chars are equal, or split into row c / size and column c % size and looked up in the
	 * table: same column moves both rows back one with wrap, same row moves both columns back one,
	 * otherwise the columns are swapped. E.g. with size 5, chars 7 and 12 are row 1 and row 2 in
	 * column 2, so they become positions 2 and 7. Every char is then XORed with 0x359a.
	 */
	private static String decodeString(byte shift, String encoded, int charCount) {
		char[] input = encoded != null ? encoded.toCharArray() : null;
		if (input == null || input.length == 0) return "";
		String decoded;
		synchronized (MiscState.lock) {
			char[] table = decodeTable;
			char size = modulus;
			char[] output = new char[charCount];
			int pairedLength;
			if (charCount % 2 != 0) {
				pairedLength = charCount - 1;
				output[pairedLength] = (char) (input[pairedLength] - shift);
			} else {
				pairedLength = charCount;
			}
			if (pairedLength > 1) {
				// The loop counter lives in MiscState, so the lock taken above must be held for
				// the whole pass.
				MiscState.seq = 0;
				while (MiscState.seq < pairedLength) {
					MiscState.symbol = input[MiscState.seq];
					MiscState.code = input[MiscState.seq + 1];
					if (MiscState.symbol == MiscState.code) {
						output[MiscState.seq] = (char) (MiscState.symbol - shift);
						output[MiscState.seq + 1] = (char) (MiscState.code - shift);
					} else {
						MiscState.mode = MiscState.symbol / size;
						MiscState.level = MiscState.symbol % size;
						MiscState.depth = MiscState.code / size;
						MiscState.total = MiscState.code % size;
						if (MiscState.level == MiscState.total) {
							MiscState.mode = (MiscState.mode + size - 1) % size;
							MiscState.depth = (MiscState.depth + size - 1) % size;
							int firstPos = MiscState.mode * size + MiscState.level;
							int secondPos = MiscState.depth * size + MiscState.total;
							output[MiscState.seq] = table[firstPos];
							output[MiscState.seq + 1] = table[secondPos];
						} else if (MiscState.mode == MiscState.depth) {
							MiscState.level = (MiscState.level + size - 1) % size;
							MiscState.total = (MiscState.total + size - 1) % size;
							int firstPos = MiscState.mode * size + MiscState.level;
							int secondPos = MiscState.depth * size + MiscState.total;
							output[MiscState.seq] = table[firstPos];
							output[MiscState.seq + 1] = table[secondPos];
						} else {
							int firstPos = MiscState.mode * size + MiscState.total;
							int secondPos = MiscState.depth * size + MiscState.level;
							output[MiscState.seq] = table[firstPos];
							output[MiscState.seq + 1] = table[secondPos];
						}
					}
					MiscState.seq += 2;
				}
			}
			for (int k = 0; k < charCount; k++) {
				output[k] ^= 0x359a;
			}
			decoded = new String(output);
		}
		return decoded;
	}

	private int superHashCode() {
		return super.hashCode();
	}

}
