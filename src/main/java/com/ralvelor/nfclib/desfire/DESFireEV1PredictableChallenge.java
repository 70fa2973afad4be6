/*
 * Adds DESFire EV1 authentication that keeps a VCUID, an AID and a three-byte authentication
 * counter, all set and read by the caller. authenticateHelper stores the session key, hands off to
 * the ISO, AES or native routine for the chosen type, and on success records the key number and
 * type and bumps the counter. Log and exception texts are produced at run time by decodeString,
 * which needs the key chars that initKeys sets, so the static block runs initKeys first.
 */
package com.ralvelor.nfclib.desfire;

import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.CharShuffler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

class DESFireEV1PredictableChallenge extends DESFireEV1 implements
		IDESFireEV1PredictableChallenge {
	static {
		initKeys();
		float minVolume = AudioTrack.getMinVolume();
		TAG = decodeString("",
				30 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)).intern();
	}
	private static final String TAG;
	/**
	 * Each setter keeps the caller's array itself, not a copy, so later changes to that array show
	 * through the getters.
	 */
	private byte[] mVCUID;
	private byte[] mAID;
	private byte[] mAuthenticationCounter;

	public byte[] getVCID() {
		return mVCUID;
	}

	@Override
	public void setVCUID(byte[] vCUID) {
		mVCUID = vCUID;
	}

	public byte[] getAID() {
		return mAID;
	}

	@Override
	public void setAID(byte[] aid) {
		mAID = aid;
	}

	@Override
	public byte[] getAuthenticationCounter() {
		return mAuthenticationCounter;
	}

	@Override
	public void setAuthenticationCounter(byte[] counter) {
		mAuthenticationCounter = counter;
	}

	DESFireEV1PredictableChallenge(CustomModules customModules) {
		super(customModules);
	}

	@Override
	void authenticateHelper(int keyNo, AuthType authType, KeyType keyType,
			IKeyData keyData) {
		// A null key is refused before any card exchange, so the state from an earlier
		// authentication is left as it was.
		if (keyData != null) {
			sessionKey = keyData;
		} else {
			throw new UsageException(
					decodeString("", View.combineMeasuredStates(0, 0) + 40)
							.intern());
		}

		modulesObj.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString("",
						30 - (ViewConfiguration.getScrollDefaultDelay() >> 16))
						.intern(),
				decodeString("", 34 - View.resolveSizeAndState(0, 0, 0))
						.intern()
						+ authType.name()
						+ decodeString("", KeyEvent.keyCodeFromString("") + 13)
								.intern()
						+ keyNo
						+ decodeString("",
								(ViewConfiguration.getLongPressTimeout() >> 16) + 11)
								.intern()
						+ keyType.name());

		try {
			// The flag is cleared first so that an exception thrown by an authentication routine
			// leaves the object unauthenticated.
			mIsAuthenticated = false;
			switch (authType) {
			case ISO:
				authenticateISO(keyNo, keyType, keyData, authType);
				break;
			case AES:
				authenticateAES(keyNo, keyType, keyData, authType);
				break;
			case Native:
				authenticateNative(keyNo, keyType, keyData, authType);
				break;
			default:
				modulesObj
						.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								decodeString("", 29 - TextUtils.indexOf("", '0'))
										.intern(),
								decodeString("",
										Gravity.getAbsoluteGravity(0, 0) + 31)
										.intern());
				// An unknown type returns without setting the key number or touching the counter.
				return;
			}
			mCurrentKeyNo = keyNo;
			mCurrentAuth = authType;
			mIsAuthenticated = true;

			// Increase the authentication counter
			int value = CustomModules.getUtility().bytesToInt(
					mAuthenticationCounter) + 1;
			// For example, a counter read as 5 is stored back as 6, written into three bytes.
			mAuthenticationCounter = CustomModules.getUtility()
					.intToBytes(value, 3);

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(
					decodeString("", TextUtils.getOffsetAfter("", 0) + 39)
							.intern());
		}
	}

	/**
	 * These have no initializers, so the values that initKeys sets from the earlier static block
	 * are kept.
	 */
	private static char keyA;
	private static char keyB;
	private static char keyC;
	private static char keyD;
	private static final int Delta = 0x9E37;

	// Decrypts an encoded string and returns its first "length" characters
	private static String decodeString(String encrypted, int length) {
		String retStr = null;
		char[] encryptedCharArray = (char[]) (encrypted != null ? encrypted
				.toCharArray() : encrypted);
		char[] decryptedCharArray = null;
		// CharShuffler.index is shared static state, so the whole loop holds the lock to stop
		// concurrent calls from disturbing each other's position.
		synchronized (CharShuffler.lock) {
			decryptedCharArray = new char[encryptedCharArray.length];
			CharShuffler.index = 0;
			char[] tempArray = new char[2];
			// Chars are taken two at a time, so the input needs an even length or the read at
			// index + 1 goes past the end.
			for (; CharShuffler.index < encryptedCharArray.length; CharShuffler.index += 2) {

				tempArray[0] = encryptedCharArray[CharShuffler.index];
				tempArray[1] = encryptedCharArray[CharShuffler.index + 1];

				int yz = 0xe370;
				// Each of the 16 rounds undoes one half with keyA and keyB and the other with keyC
				// and keyD, stepping yz down by Delta.
				for (int y = 0; y < 16; y++) {
					tempArray[1] -= (((tempArray[0] << 4) + keyA) ^ (tempArray[0] + yz))
							^ ((tempArray[0] >>> 5) + keyB);
					tempArray[0] -= (((tempArray[1] << 4) + keyC) ^ (tempArray[1] + yz))
							^ ((tempArray[1] >>> 5) + keyD);
					yz -= Delta;
				}

				decryptedCharArray[CharShuffler.index] = tempArray[0];
				decryptedCharArray[CharShuffler.index + 1] = tempArray[1];
			}

			// Math.min keeps the requested length from running past the decrypted chars.
			retStr = new String(decryptedCharArray, 0, Math.min(length, decryptedCharArray.length));
		}
		return retStr;
	}

	static void initKeys() {
		/**
		 * Keys initialization for the decrypt function
		 */
		keyA = '\u0e04';
		keyB = '\ue71f';
		keyC = '\u060a';
		keyD = '\u4d81';
	}

}
