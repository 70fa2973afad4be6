/*
 * Wraps one JCA Cipher, picked for ECB or CBC mode, to encrypt, decrypt, pad, and compute MACs
 * with keys held in KeyData. Each method that encrypts or decrypts calls init on the shared cipher
 * again before use, so one instance keeps per-call cipher state and its calls should not overlap.
 * getCMAC chains zero-padded blocks by hand, while getNISTCMAC first derives two subkeys by
 * encrypting a zero block and masks the last block with one of them. Checked JCA exceptions are
 * rethrown as this library's SecurityException, keeping only the message.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.CharState;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CmacCryptoGram implements ICryptoGram {
	
	/**
	 * Shared by every method; each doFinal returns the cipher to its state right after init, so
	 * single-block calls in CBC with a zero IV act as raw block encryption.
	 */
	Cipher cipher = null;
	private ICrypto.CryptAlgoMode algoMode;
	
  	/**
  	 * Stays null unless the Provider constructor is used; getKeyInfo branches on it.
  	 */
  	private Provider provider = null;
  	
  	IUtility utility = null;
  	
  	/**
  	 * Picks the transformation by mode, with its name from decodeString; a mode other than ECB or
  	 * CBC leaves cipher null.
  	 */
  	public CmacCryptoGram(ICrypto.CryptAlgoMode mode,IUtility utilityObj) {
  		utility = utilityObj;
  
  		algoMode = mode;
  		try {
  			switch(algoMode) {
  			case ECB:
  				cipher = Cipher.getInstance(decodeString("", Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 19).intern());
  				break;
  			case CBC:
  				cipher = Cipher.getInstance(decodeString("", KeyEvent.getDeadChar(0, 0) + 20).intern());
  				break;
  			}
  		}
  		catch(NoSuchAlgorithmException e) {
  			// The cause is dropped; only its message is kept.
  			throw new SecurityException(e.getMessage());
  		}
  		catch(NoSuchPaddingException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}

  	/**
  	 * Same as the constructor above, but the cipher is requested from the given provider, which is
  	 * also stored for getKeyInfo.
  	 */
  	public CmacCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utilityObj, Provider provider) {
  		this.provider = provider;
  		utility = utilityObj;

  		algoMode = mode;
  		try {
  			switch(algoMode) {
  			case ECB:
  				cipher = Cipher.getInstance(decodeString("", 20 - (ViewConfiguration.getScrollBarSize() >> 8)).intern(), provider);
  				break;
  			case CBC:
  				cipher = Cipher.getInstance(decodeString("", (ViewConfiguration.getTouchSlop() >> 8) + 20).intern(), provider);
  				break;
  			}
  		}
  		catch(NoSuchAlgorithmException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(NoSuchPaddingException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}
  	
  	/**
  	 * Takes a ready cipher as is, so no lookup exception can occur here and provider stays null.
  	 */
  	CmacCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utilityObj, Cipher cipherObj) {
  		utility = utilityObj;
  		algoMode = mode;
  		cipher = cipherObj;
  	}

  	@Override
  	public byte[] encrypt(IKeyData keyData, byte[] IV, byte[] data) {
  		Key key = ((KeyData)keyData).getKey();
  		// A null IV becomes an all-zero block; only the CBC branch reads it.
  		if(IV == null) {
  			IV = new byte[cipher.getBlockSize()];
  		}
  		IvParameterSpec ips = new IvParameterSpec(IV);
  		try {
  			switch(algoMode) {
  			// ECB and any other mode init without parameters, so the IV is ignored.
  			default:
  				cipher.init(Cipher.ENCRYPT_MODE, key);
  				break;
  			case CBC:
  				cipher.init(Cipher.ENCRYPT_MODE, key, ips);
  				break;
  			}
  		}
  		catch(InvalidKeyException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(InvalidAlgorithmParameterException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		
  		try {
  			return cipher.doFinal(data);
  		}
  		catch(IllegalBlockSizeException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(BadPaddingException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}
  	
  	@Override
  	public byte[] decrypt(IKeyData keyData, byte[] IV, byte[] data) {
  		Key key = ((KeyData)keyData).getKey();
  		// Mirrors encrypt, with DECRYPT_MODE and the same zero-IV default.
  		if(IV == null) {
  			IV = new byte[cipher.getBlockSize()];
  		}
  		IvParameterSpec ips = new IvParameterSpec(IV);
  		try {
  			switch(algoMode) {
  			default:
  				cipher.init(Cipher.DECRYPT_MODE, key);
  				break;
  			case CBC:
  				cipher.init(Cipher.DECRYPT_MODE, key, ips);
  				break;
  			}
  		}
  		catch(InvalidKeyException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(InvalidAlgorithmParameterException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		
  		try {
  			return cipher.doFinal(data);
  		}
  		catch(IllegalBlockSizeException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(BadPaddingException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}
  	
  	@Override
  	public byte[] getCMAC(IKeyData keyData, byte[] data) {
  		Key key = ((KeyData)keyData).getKey();
  		// A zero IV, so each CBC doFinal below starts fresh and the manual chaining is the only
  		// chaining.
  		byte[] IV = new byte[cipher.getBlockSize()];
  		IvParameterSpec ips = new IvParameterSpec(IV);
  		try {
  			switch(algoMode) {
  			default:
  				cipher.init(Cipher.ENCRYPT_MODE, key);
  				break;
  			case CBC:
  				cipher.init(Cipher.ENCRYPT_MODE, key, ips);
  				break;
  			}
  		}
  		catch(InvalidKeyException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(InvalidAlgorithmParameterException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		
  		final int blkSize = cipher.getBlockSize();
  		IV = new byte[blkSize];
  		// Zero fill to a whole number of blocks; for example 20 bytes with a 16-byte block become
  		// 32, giving two rounds.
  		byte[] encoded = addPadding(data, PaddingMethod.METHOD1, 0);
  		for(int i=0; i<encoded.length; i+=blkSize) {
  			try {
  				// Each block is XORed with the previous output and encrypted; for empty data the
  				// loop never runs and the zero block is returned.
  				IV = cipher.doFinal(utility.xor(IV, Arrays.copyOfRange(encoded, i, i+blkSize)));
  			}
  			catch(IllegalBlockSizeException e) {
  				throw new SecurityException(e.getMessage());
  			}
  			catch(BadPaddingException e) {
  				throw new SecurityException(e.getMessage());
  			}
  		}
  		
  		return IV;
  	}
  	
  	@Override
  	public byte[] addPadding(byte[] data, PaddingMethod paddingMethod, int msgOffset) {
  		if(data == null || data.length == 0) {
  			return data;
  		}
  		final int blkSize = cipher.getBlockSize();
  		
  		// For example, length 20, offset 3, block 16: extra is 23 % 16 = 7 and padding is 9,
  		// giving 32 bytes; an exact multiple gives padding 0 through the outer % blkSize.
  		final int extraBytes = (data.length + msgOffset) % blkSize;
  		final int paddingBytes = (blkSize - extraBytes)%blkSize;
  		byte[] ret = data;
  		
  		switch(paddingMethod) {
  		case METHOD1:
  			// Always a new array, even with no padding; data is copied at index 0, so the offset
  			// only adds length and the rest stays zero.
  			ret = new byte[data.length+msgOffset+paddingBytes];
  			System.arraycopy(data, 0, ret, 0, data.length);
  			break;
  			
  		case METHOD2:
  			// With no padding needed, the caller gets back the same array it passed in.
  			if(paddingBytes > 0) {
  				ret = new byte[data.length+msgOffset+paddingBytes];
  				System.arraycopy(data, 0, ret, 0, data.length);
  				ret[data.length] = (byte)0x80;
  			}
  			break;
  			
  		}
  		
  		return ret;
  	}
  
  	@Override
  	public int getBlockSize() {
  		return cipher.getBlockSize();
  	}

  	@Override
  	public byte[] getNISTCMAC(IKeyData keyData, byte[] data) {
  		
  		byte[] iv;
  		
  			// New arrays are already zero, so the fill does not change the value.
  			iv = new byte[cipher.getBlockSize()];
  			Arrays.fill(iv, (byte)00);
  			
  			return getNISTCMAC(keyData, data, iv);
  		
  	}
  	
  	@Override
  	public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] iv) {
  		// The three-argument plain CMAC is not supported, and any call throws.
  		throw new NotSupportedException(decodeString("", 63 - Gravity.getAbsoluteGravity(0, 0)).intern());
  	}
  	
  	/** Readies the cipher to encrypt one block at a time with the key: CBC starts from a zero IV. */
  	void initEncrypt(Key key) {
  		try {
  			// ECB passes null parameters.
  			cipher.init(Cipher.ENCRYPT_MODE, key, algoMode == ICrypto.CryptAlgoMode.CBC ? new IvParameterSpec(new byte[cipher.getBlockSize()]) : null);
  		}
  		catch(InvalidKeyException | InvalidAlgorithmParameterException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}

  	@Override
  	public byte[] getNISTCMAC(IKeyData keyData, byte[] data, byte[] initVector) {
  		Key key = ((KeyData)keyData).getKey();
  		//	create two blocks for storing subkeys
  		final int blkSize = cipher.getBlockSize();
  		
  		// A null start vector falls back to an all-zero block.
  		if(initVector == null) {
  			initVector = new byte[cipher.getBlockSize()]	;
  			Arrays.fill(initVector, (byte)0x0);
  		}
  			
  			// Empty data gets one zero block so there is a last block to mask; otherwise zero
  			// padding to whole blocks.
  			byte[] padded = data.length == 0 ? new byte[blkSize] : addPadding(data, PaddingMethod.METHOD1, 0);
  			byte[] k1 = new byte[blkSize];
  			byte[] k2 = new byte[blkSize];
  			
  		
  		//	compute subkeys
  		initEncrypt(key);
  		
  		try {
  			// L is the encryption of an all-zero block and is the source of both subkeys.
  			byte[] l = cipher.doFinal(new byte[blkSize]);
  			
  			System.arraycopy(utility.shiftOneBitLeft(l), 0, k1, 0, blkSize);
  			
  			// When the top bit of L is set, a constant is XORed into the last byte of k1, the NIST
  			// CMAC subkey rule.
  			if ((l[0] & 0x80) != 0) {
  				// 0x87 for 16-byte blocks (AES), 0x1B for 8-byte blocks
  				k1[blkSize - 1] ^= blkSize == 16 ? (byte)0x87 : 0x1B;
  			}
  			
  			// Pad data if needed
  			if (data.length == 0 || data.length % blkSize != 0) {
  				// For an incomplete last block the 0x80 marker goes right after the data, over the
  				// first zero pad byte; for example 20 bytes with a 16-byte block mark index 20,
  				// and empty data marks index 0.
  				padded[data.length] = (byte)0x80;
  				System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, blkSize);

  				if ((k1[0] & 0x80) != 0) {
  					// 0x87 for 16-byte blocks (AES), 0x1B for 8-byte blocks
  					k2[blkSize - 1] ^= blkSize == 16 ? (byte)0x87 : 0x1B;
  				}

  				// The last block (bytes 16 to 31 in the 20-byte example) is XORed with k2, which
  				// is derived from k1 the same way k1 came from L.
  				System.arraycopy( utility.xor(
  							Arrays.copyOfRange(padded, padded.length - blkSize, padded.length),
  							k2),
  						0,
  						padded,
  						padded.length - blkSize,
  						blkSize);
  			} else {
  				// A full last block is XORed with k1 and given no marker.
  				System.arraycopy( utility.xor(
  							Arrays.copyOfRange(padded, padded.length - blkSize, padded.length),
  							k1),
  						0,
  						padded,
  						padded.length - blkSize,
  						blkSize);
  			}

  				
  			// Chains from the caller's start vector; the final cipher output is the MAC, one block
  			// long.
  			byte[] IV = initVector;
  			for(int i=0; i<padded.length; i+=blkSize) {
  				
  				IV = cipher.doFinal(utility.xor(IV, Arrays.copyOfRange(padded, i, i+blkSize)));	
  			}
  			return IV;
  		}
  		catch(IllegalBlockSizeException e) {
  			throw new SecurityException(e.getMessage());
  		}
  		catch(BadPaddingException e) {
  			throw new SecurityException(e.getMessage());
  		}
  	}

  	@Override
  	public IKeyData getKeyInfo(final byte[] keyBytes) {
  		Key key = null;
  		
  		// Without a provider the raw SecretKeySpec is the key.
  		if(provider == null) {
  		key = new SecretKeySpec(keyBytes, decodeString("", 5 - TextUtils.lastIndexOf("", '0')).intern());
  		}
  		else {
  			key = new SecretKeySpec(keyBytes, decodeString("", 5 - TextUtils.lastIndexOf("", '0')).intern());
  			try {
  				// Converts the spec through the provider's SecretKeyFactory; if that fails it is
  				// logged at INFO and the plain SecretKeySpec is kept.
  				key = SecretKeyFactory.getInstance(decodeString("", KeyEvent.normalizeMetaState(0) + 6).intern(), provider).generateSecret((KeySpec) key);
  			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
  				Logger.getLogger(decodeString("", View.combineMeasuredStates(0, 0) + 23).intern()).log(Level.INFO, decodeString("", 5 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)).intern(), e);
  			}
  		}
  		
  		KeyData keyData = new KeyData();
  		keyData.setKey(key);
  		return keyData;
  	}
  	
  	
  	/**
  	 * Four 16-bit key words read by decodeString's rounds.
  	 */
  	private static char teaKey0 = 0xB104;
    private static char teaKey1 = 0x74C7;
    private static char teaKey2 = 0x7DEE;
    private static char teaKey3 = 0xDA48;

    // Decrypts an encoded string with a TEA-style block routine and returns its first keyLen chars.
    private static String decodeString(String key, int keyLen) {
    // The input needs an even length, because chars are read in pairs, and keyLen must not exceed
    // it; an empty input returns before taking the lock.
    char[] mesg;
    if (key != null) {
      mesg = key.toCharArray();
    }
    else {
      mesg = null;
    }
    if (mesg.length == 0) return "";
	// CharState.index is shared static state used as the loop cursor, so all callers serialize on
	// CharState.lock.
	synchronized (CharState.lock) {
	   char[] initState = new char[mesg.length];
       CharState.index = 0;
       char[] buffer = new char[2];
       int p = 0;
       int q = 58224;
       int delta = 40503;

       int cycle = 16;
       while (CharState.index < mesg.length) {
          buffer[0] = mesg[CharState.index];
          buffer[1] = mesg[CharState.index + 1];
          // Each pair runs 16 rounds: the sum starts at q and drops by delta each round, and the
          // halves are updated in the reverse order of the encrypting form.
          int sum = q;
          for (int i = 0; i < cycle; i++) {
              buffer[1] -= ((buffer[0] + sum)) ^ ((buffer[0] << 4) + teaKey0) ^ ((buffer[0] >>> 5) + teaKey1);
              buffer[0] -= ((buffer[1] + sum)) ^ ((buffer[1] << 4) + teaKey3) ^ ((buffer[1] >>> 5) + teaKey2);
              sum -= delta;
          }
          initState[CharState.index] = buffer[0];
          initState[CharState.index + 1] = buffer[1];
          CharState.index = CharState.index + 2;
      }
      // Only the first keyLen decoded chars are returned, counted from offset p.
      String result = new String(initState, p, keyLen);
	  return result;
    }
  }
}
