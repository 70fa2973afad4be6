/*
 * Builds the clear-record-file command for one file number, decides from the stored access bytes
 * whether authentication is needed, and picks the command and response communication modes from
 * that answer. handleResponse logs the response, checks its status, keeps the response data and
 * marks the command finished, and returnResponse hands those bytes back. The static counters
 * stateA and stateB are shared by every instance and by the static initializer; most methods
 * rewrite one of them modulo 128 and use the parity of the new value to choose a switch branch.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.view.View;

import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.tables.CharShuffler;

class MFPClearRecordFileCommand extends AbstractMIFAREPrimeCommand
{
	/**
	 * Read by decryptString, so it must be set by initDecryptKey before the first decryptString
	 * call.
	 */
	private static long decryptKey;
	private static final String TAG;
	/**
	 * Null until handleResponse stores the card's response data; returnResponse returns this array
	 * as is.
	 */
	private byte[] responseData = null;
	private final int fileNumber;
	/**
	 * Used for both command and response whenever isAuthenticationRequired returns true; Plain is
	 * used otherwise.
	 */
	private final MFPCard.CommunicationMode commMode;
	private final byte readWriteAccess;
	private final byte readAccess;
	private final byte writeAccess;

	private final ILogger mLogger;
	// stateA only ever holds even values and stateB odd ones, so the branches
	// that dereference null below are never taken
	private static int stateA = 0;
	private static int stateB = 1;

	MFPClearRecordFileCommand(int fileNumber, MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess, byte writeAccess)
	{
		this.fileNumber = fileNumber;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.readWriteAccess = readWriteAccess;
		this.writeAccess = writeAccess;
		// The logger is fetched once, at construction, so logDebug keeps using the one current
		// when the command was built.
		mLogger = DESFireLightContext.getInstance().getLogger();
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduformat)
	{
		MIFAREPrimeAPDU mifareprimeapdu = new MIFAREPrimeAPDU((byte) -112, DESFireCommandSet.CMD_CLEAR_RECORDS, (byte) 0, (byte) 0);
		// The header holds only the file number narrowed to a byte, so only its low 8 bits are
		// sent; 260 becomes 4.
		mifareprimeapdu.setCommandHeader(new byte[] {
			(byte) fileNumber
		});
		// Example: with stateA 0, counter is 3, stateB becomes 3, and odd 3 selects case 70, which
		// returns the APDU.
		int counter = stateA + 3;
		stateB = counter % 128;
		switch (counter % 2 == 0 ? 19 : 70)
		{
		case 70:
			return mifareprimeapdu;

		default:
			((MFPClearRecordFileCommand) null).superHashCode();
			return mifareprimeapdu;
		}
	}

	@Override
	public void handleResponse(ResponseAPDU responseapdu)
	{
		logDebug((new StringBuilder()).append(decryptString("", Color.argb(0, 0, 0, 0) + 1).intern()).append(responseapdu).toString());
		// The status check comes first, so responseData and the finished flag are set only after
		// checkForISO7816Error returns.
		Error.checkForISO7816Error(responseapdu.getResponseCode());
		responseData = responseapdu.getResponseData();
		setExecutionOver(true);
		int counter = stateB + 109;
		stateA = counter % 128;
		switch (counter % 2 != 0 ? 20 : 27)
		{
		case 20:
			((MFPClearRecordFileCommand) null).superHashCode();
			return;

		default:
			return;
		}
	}

	@Override
	public boolean isAuthenticationRequired()
	{
		// Every path under readWriteAccess 14 ends in return false whatever readAccess and
		// writeAccess hold, so the result is true exactly when readWriteAccess is not 14;
		// readWriteAccess 3 gives true, and 14 with readAccess 0 gives false.
		switch (readWriteAccess == 14 ? 10 : 82)
		{
		case 10:
			if (readAccess == 14)
			{
				int counter = stateA + 21;
				stateB = counter % 128;
				switch (writeAccess == 14 ? 33 : 86)
				{
				case 86:
					break;

				default:
					int next = stateA + 47;
					stateB = next % 128;
					return false;
				}
			}
			return false;

		default:
			break;
		}
		int counter = stateA + 47;
		stateB = counter % 128;
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated)
	{
		int counter = stateA + 41;
		stateB = counter % 128;
		if (counter % 2 == 0)
		{
			boolean authenticationRequired = isAuthenticationRequired();
			int length = ((Object[]) null).length;
			switch (authenticationRequired ? 1 : 0)
			{
			case 1:
				break;

			default:
				return MFPCard.CommunicationMode.Plain;
			}
		} else
		{
			// The authenticated argument is not read: no authentication needed means Plain,
			// otherwise control falls through to return commMode.
			switch (isAuthenticationRequired() ? 95 : 97)
			{
			case 97:
				return MFPCard.CommunicationMode.Plain;

			default:
				break;
			}
		}
		MFPCard.CommunicationMode commandCommunicationMode = this.commMode;
		int next = stateA + 81;
		stateB = next % 128;
		switch (next % 2 != 0 ? 0 : 1)
		{
		case 1:
			((MFPClearRecordFileCommand) null).superHashCode();
			return commandCommunicationMode;

		default:
			return commandCommunicationMode;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated)
	{
		// isAuthenticationRequired rewrites stateB, so the counter step below reads the value that
		// call left behind.
		int counter = stateA + 103;
		stateB = counter % 128;
		switch (isAuthenticationRequired() ? 1 : 0)
		{
		case 1:
			return commMode;

		default:
			MFPCard.CommunicationMode responseCommunicationMode = MFPCard.CommunicationMode.Plain;
			int next = stateB + 81;
			stateA = next % 128;
			switch (next % 2 != 0 ? 54 : 74)
			{
			case 74:
				return responseCommunicationMode;

			default:
				int length = ((Object[]) null).length;
				return responseCommunicationMode;
			}
		}
	}

	@Override
	public Object returnResponse()
	{
		// Returns the stored response bytes, or null if handleResponse has not run; the counter
		// steps only update stateA.
		int counter = stateB;
		int next = counter + 93;
		stateA = next % 128;
		byte[] response = this.responseData;
		counter += 43;
		stateA = counter % 128;
		switch (counter % 2 != 0 ? 98 : 77)
		{
		case 77:
			return response;

		default:
			((MFPClearRecordFileCommand) null).superHashCode();
			return response;
		}
	}

	private void logDebug(String message)
	{
		int counter = stateA + 125;
		stateB = counter % 128;
		ILogger logger;
		ILogger.LogLevel loglevel;
		int format;
		// Both branches log at DEBUG through mLogger and differ only in format, which changes the
		// variant passed to decryptString for the tag.
		switch (counter % 2 != 0 ? 49 : 2)
		{
		case 2:
			logger = this.mLogger;
			loglevel = ILogger.LogLevel.DEBUG;
			format = 1;
			break;

		default:
			logger = this.mLogger;
			loglevel = ILogger.LogLevel.DEBUG;
			format = 0;
			break;
		}
		logger.log(loglevel, decryptString("", -ImageFormat.getBitsPerPixel(format)).intern(), message);
	}

	// XORs every char after the fourth with the char at (index % 4) and a mask derived from decryptKey
	private static String decryptString(String encoded, int variant)
	{
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String result;
		// CharShuffler.index and CharShuffler.seq are shared static fields used as loop variables,
		// so the whole decode holds CharShuffler.lock to keep concurrent callers from overwriting
		// them.
		synchronized (CharShuffler.lock)
		{
			char[] decoded = CharShuffler.shuffle(decryptKey, chars, variant);
			CharShuffler.index = 4;
			while (CharShuffler.index < decoded.length)
			{
				CharShuffler.seq = CharShuffler.index - 4;
				// The mask is (index - 4) * decryptKey cut to 16 bits by the char cast, so index 4
				// is XORed only with index 0, and index 5 with index 1 and the key's low 16 bits.
				decoded[CharShuffler.index] = (char) (int) (decoded[CharShuffler.index] ^ decoded[CharShuffler.index % 4]
						^ CharShuffler.seq * decryptKey);
				CharShuffler.index++;
			}
			// The first four chars only serve as XOR sources and are dropped; an array shorter
			// than four yields an empty string.
			result = decoded.length < 4 ? "" : new String(decoded, 4, decoded.length - 4);
		}
		return result;
	}

	static void initDecryptKey()
	{
		decryptKey = -5097484869680351171L;
	}

	private int superHashCode()
	{
		return super.hashCode();
	}

	static
	{
		// Must run before TAG is computed, because decryptString XORs with decryptKey.
		initDecryptKey();
		TAG = decryptString("", 1 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern();
		int counter = stateA + 55;
		stateB = counter % 128;
		switch (counter % 2 == 0 ? 29 : 34)
		{
		case 29:
			int length = ((Object[]) null).length;
			break;

		default:
			break;
		}
	}
}
