/*
 * Sends ISO 7816 APDUs through the modules' transceive handler to select a card application and
 * authenticate to it. The keyed isoSelect decrypts the card's random block with the AES-ECB
 * cryptogram and keeps both randoms as sessionData. isoExternalAuthenticate needs that
 * sessionData, sends a truncated CMAC of it and accepts only status 90 00. So on one instance the
 * keyed isoSelect must come before isoExternalAuthenticate. Error messages come from decodeString,
 * which mixes in the static key fields while holding CipherState.lock.
 */
package com.ralvelor.nfclib;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.tables.CipherState;

import java.util.Arrays;

@SuppressWarnings("static-access")
public class ISOCommands {

	private final CustomModules modules;
	private final ICryptoGram cryptoGram;
	/**
	 * Holds RND_PICC followed by RND_PCD, 32 bytes in all. Only the keyed isoSelect sets it, and a
	 * later keyed select replaces it.
	 */
	private byte[] sessionData = null;
	public String TAG;
	public boolean isSecureMessagingEnagled;
	public boolean isAuthenticated;

    // Control-flow counters: flowState always stays even and flowCounter odd.
    private static int flowState = 0;
    private static int flowCounter = 1;
    /**
     * key, keyOffset and keyChar are XORed into every char that decodeString produces.
     */
    private static long key = -8602391234916109212L;
    private static int keyOffset = 0;
    private static char keyChar = '\0';

	public ISOCommands(CustomModules modules) {
		this.modules = modules;
		// The cryptogram is taken once here, so a later setCrypto on the modules does not affect
		// this instance.
		cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
	}

	/**
	 * Issues an ISO Select command to the PICC for the desired aid.
	 * @param aid Application identifier that has been pre-defined in a PICC
	 */
	public void isoSelect(byte[] aid) {
		if(aid == null || aid.length == 0)
			throw new UsageException(decodeString("", 1597808619 - TextUtils.getOffsetAfter("", 0), "", (char)(TextUtils.indexOf("", '0', 0) + 1), "").intern());
		// This is SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc. The cast keeps only the
		// low byte of the length, so a 256-byte aid would send Lc 00.
		byte[] cmdArr = new byte[]{(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)aid.length};
		// An Le of 00 asks the card to return its full response.
		byte[] le = new byte[]{(byte)0x00};
		byte[] data = modules.getUtility().append(new byte[][]{cmdArr, aid, le});
		byte[] result = exchange(data);
		// The length check comes first because isStatusOk reads the last two bytes.
		if(result == null || result.length < 2 || !isStatusOk(result)){
			throw new PICCException(decodeString("", TextUtils.getOffsetAfter("", 0), "", (char)((ViewConfiguration.getTapTimeout() >> 16) + 50695), "").intern());
		}
	}

	/**
	 * Issues an ISO Select command to the PICC for the desired aid and derives
	 * the session data from the PICC response with the given key.
	 * @param aid Application identifier that has been pre-defined in a PICC
	 * @param keyData key used to decrypt the PICC response
	 * @return the decrypted response XORed with the PICC random; null after a plain select (no key)
	 */
		public byte[] isoSelect(byte[] aid, IKeyData keyData) {
			if(aid == null || aid.length == 0){
				throw new UsageException(decodeString("", 1597808619 - (ViewConfiguration.getJumpTapTimeout() >> 16), "", (char)(ViewConfiguration.getMaximumDrawingCacheSize() >> 24), "").intern());
			}
		// Without a key this falls back to the plain select and leaves sessionData unchanged.
		if(keyData == null){
			isoSelect(aid);
			return null;
		}
		byte[] cmdArr = new byte[]{(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)aid.length};
		byte[] le = new byte[]{(byte)0x00};
		byte[] data = modules.getUtility().append(new byte[][]{cmdArr, aid, le});
		byte[] result = exchange(data);
		if(result == null || result.length < 2){
			throw new PICCException(decodeString("", ViewConfiguration.getDoubleTapTimeout() >> 16, "", (char)(android.os.Process.getGidForName("") + 50696), "").intern());
		}
		if(!isStatusOk(result)){
			// The message ends with the sNativeRespStatus entry for SW1 and then SW1 as a signed
			// number, so 0x91 prints as -111.
			throw new PICCException(decodeString("", ExpandableListView.getPackedPositionChild(0L) - 407005218, "", (char)(ImageFormat.getBitsPerPixel(0) + 1), "").intern()+ISOResponseCodes.sNativeRespStatus.get(result[result.length - 2])+result[result.length - 2]);
		}

		// Bytes 4 to 19 of the response are the card random, and bytes 20 to 35 are the encrypted
		// block. copyOfRange fills with zeros any part that runs past the end of the response.
		byte[] RND_PICC = Arrays.copyOfRange(result, 4, 20);
		// An all-zero IV is handed to the ECB cryptogram.
		byte[] IV = new byte[16];
		byte[] RND_PCD_PICC = Arrays.copyOfRange(result, 20, 36);
		byte[] decryptedPayload = cryptoGram.decrypt(keyData, IV, RND_PCD_PICC);
		byte[] RND_PCD = modules.getUtility().xor(decryptedPayload, RND_PICC);
		sessionData = modules.getUtility().append(new byte[][] {RND_PICC, RND_PCD});
		return RND_PCD;
	}

	/**
	 * Perform Native ISO External Authenticate command 
	 * @param keyData key used to compute the CMAC over the session data
	 */
	public void isoExternalAuthenticate(IKeyData keyData) {
			if(keyData == null)
				throw new UsageException(decodeString("", (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 1001005977, "", (char)Color.argb(0, 0, 0, 0), "").intern());
			// sessionData exists only after a keyed isoSelect on this instance.
			if(sessionData == null)
				throw new UsageException(decodeString("", TextUtils.indexOf("", "", 0, 0) - 407186, "", (char)(TextUtils.indexOf("", "", 0) + 53611), "").intern());
		// This is the EXTERNAL AUTHENTICATE header, where -126 is 0x82. Lc 08 matches the eight
		// bytes that truncateMac returns.
		byte[] command = new byte[]{(byte)0x00, (byte)-126, (byte)0x00, (byte)0x00, (byte)0x08};
		// The CMAC covers the 32-byte sessionData under the caller's key.
		byte[] CMAC = cryptoGram.getCMAC(keyData, sessionData);
		byte[] mutualAuthData = truncateMac(CMAC);
		byte[] respApduArr = exchange(modules.getUtility().append(new byte[][]{command, mutualAuthData}));
	// A null response, or one shorter than two bytes, drops to the final throw. A full response
	// returns only on 90 00.
	if (respApduArr != null) {
		if (respApduArr.length >= 2) {
			if (!isStatusOk(respApduArr)) {
				throw new PICCException(decodeString("", TextUtils.lastIndexOf("", '0') - 407005218, "", (char) Color.alpha(0), "").intern() + ISOResponseCodes.sNativeRespStatus.get(respApduArr[respApduArr.length - 2]));
			}
			return;
		}
	}
		throw new PICCException(decodeString("", ViewConfiguration.getScrollBarSize() >> 8, "", (char)(50695 - View.MeasureSpec.makeMeasureSpec(0, 0)), "").intern());
	} 

	/**
	 * The status word is the last two bytes, so callers must make sure the response has at least
	 * two.
	 */
	private static boolean isStatusOk(byte[] responseData){
		if(responseData[responseData.length-2]==(byte)0x90 && 
				(responseData[responseData.length-1]==0x00))
			return true;
		else
			return false;
	}
	/**
	 * Every card exchange goes through here, with the flow counters updated around the call.
	 * setTransceive must have been called on the modules first.
	 */
	private byte[] exchange(byte[] bytes) {
		flowState = (flowCounter + 103) % 128;
		byte[] response = modules.getTransceive().apduExchange(bytes);
		flowCounter = (flowState + 23) % 128;
		return response;
	}
	// Keeps the odd-indexed CMAC bytes and returns the first eight.
	private static byte[] truncateMac(byte[] cmac){
		int n = flowCounter + 89;
		flowState = n % 128;

		int w=0;
		int k=1;
		while(k<16)
		{
			n = flowCounter + 65;
			flowState = n % 128;
            // flowCounter is odd, so n is always even and only this branch runs. k steps 1, 3, …,
            // 15 while w goes 0 to 7. The caller's array is overwritten in place and must hold at
            // least 16 bytes.
            if(n%2==0) {
                cmac[w]=cmac[k];
                k+=2;
                w++;
            }else {
                cmac[w] = cmac[k];
                w+=20;
			}
		}
		return Arrays.copyOfRange(cmac, 0, 8);
	}
	/**
	 * Builds a string as long as input. Each char is XORed with a value from a running mix of two
	 * four-char seeds and with the static key fields. It returns an empty string when input1 is
	 * empty.
	 */
	private static String decodeString(String input, int offset, String input1, char c, String input2) {
		char[] data = (input == null) ? null : input.toCharArray();
		char[] data1 = (input1 == null) ? null : input1.toCharArray();
		char[] data2 = (input2 == null) ? null : input2.toCharArray();
		if (data1.length == 0) return "";
		synchronized(CipherState.lock){
			char[] data3 = data1.clone();
			char[] data4 = data2.clone();
			
			// Before mixing, c changes the first char of one seed and offset the third char of the
			// other.
			data3[0] = (char)(c ^ data3[0]);
			data4[2] += (char) offset;

			int n =  data.length;
			char[] data5 = new char[n];
			CipherState.position = 0;
			while(CipherState.position < n
		) {
				int swapLeft = (CipherState.position + 2) % 4;
				int swapRight = (CipherState.position + 3) % 4;
			
				// Each step multiplies a seed char by 32718 and adds a char of the other seed. The
				// remainder mod 65535 becomes the new seed char and the quotient becomes the
				// carry, and the indices cycle through 0 to 3.
				CipherState.tempChar = (char)((data3[CipherState.position % 4] * 32718 + data4[swapLeft]) % 65535);
				data4[swapRight] = (char)((data3[swapRight] * 32718 + data4[swapLeft]) / 65535);
				data3[swapRight] = CipherState.tempChar;
				data5[CipherState.position] = (char) (data3[swapRight] ^ data[CipherState.position] ^ key ^ keyOffset ^ keyChar);
				CipherState.position = CipherState.position+1;
			}
			return new String(data5);
		}
	}
}
