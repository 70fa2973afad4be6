package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;

import com.runtime.strings.DigraphState;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadSignatureCommand extends AbstractMIFAREPrimeCommand {

	private static int chainState = 0;
	private static int chainIndex = 1;
	private static char[] decodeTable = {};
	private static char modulus = 5;
	private byte[] readSignatureResponse;
	private boolean isAuthenticated;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat cMode) {

		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x3C,
				(byte) 0x00, (byte) 0x00);
		byte[] p1 = new byte[1];
		p1[0] = (byte) 0x00;
		apdu.setCommandHeader(p1);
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

	private static String decodeString(byte shift, String encoded, int charCount) {
		char[] input = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		synchronized (DigraphState.lock) {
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
				DigraphState.index = 0;
				while (DigraphState.index < pairedLength) {
					DigraphState.first = input[DigraphState.index];
					DigraphState.second = input[DigraphState.index + 1];
					if (DigraphState.first == DigraphState.second) {
						output[DigraphState.index] = (char) (DigraphState.first - shift);
						output[DigraphState.index + 1] = (char) (DigraphState.second - shift);
					} else {
						DigraphState.row1 = DigraphState.first / size;
						DigraphState.col1 = DigraphState.first % size;
						DigraphState.row2 = DigraphState.second / size;
						DigraphState.col2 = DigraphState.second % size;
						if (DigraphState.col1 == DigraphState.col2) {
							DigraphState.row1 = (DigraphState.row1 + size - 1) % size;
							DigraphState.row2 = (DigraphState.row2 + size - 1) % size;
							int firstPos = DigraphState.row1 * size + DigraphState.col1;
							int secondPos = DigraphState.row2 * size + DigraphState.col2;
							output[DigraphState.index] = table[firstPos];
							output[DigraphState.index + 1] = table[secondPos];
						} else if (DigraphState.row1 == DigraphState.row2) {
							DigraphState.col1 = (DigraphState.col1 + size - 1) % size;
							DigraphState.col2 = (DigraphState.col2 + size - 1) % size;
							int firstPos = DigraphState.row1 * size + DigraphState.col1;
							int secondPos = DigraphState.row2 * size + DigraphState.col2;
							output[DigraphState.index] = table[firstPos];
							output[DigraphState.index + 1] = table[secondPos];
						} else {
							int firstPos = DigraphState.row1 * size + DigraphState.col2;
							int secondPos = DigraphState.row2 * size + DigraphState.col1;
							output[DigraphState.index] = table[firstPos];
							output[DigraphState.index + 1] = table[secondPos];
						}
					}
					DigraphState.index += 2;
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
