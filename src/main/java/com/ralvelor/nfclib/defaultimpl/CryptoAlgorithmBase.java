/*
 * Builds the AES cryptogram. The constructor picks a JCE AES cipher by mode and hands it to
 * CmacCryptoGram. getCMAC chains single-block encryptions itself, and getKeyInfo wraps raw bytes
 * as an AES key.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES cryptogram: AES in ECB or CBC mode without padding, with the MAC and padding helpers
 * of the 3DES cryptogram.
 */
class CryptoAlgorithmBase extends CmacCryptoGram {

    CryptoAlgorithmBase(ICrypto.CryptAlgoMode mode, IUtility utility) {
        this(mode, utility, null);
    }

    CryptoAlgorithmBase(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
        super(mode, utility, aesCipher(mode, provider));
    }

    private static Cipher aesCipher(ICrypto.CryptAlgoMode mode, Provider provider) {
        // Any mode other than CBC falls back to ECB. NoPadding means callers must pass whole
        // 16-byte blocks.
        String transformation = mode == ICrypto.CryptAlgoMode.CBC ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding";
        try {
            // A null provider takes the platform's default provider.
            return provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    /** CBC-MAC of the zero-padded data, chained from the given IV (zeros when null). */
    @Override
    public byte[] getCMAC(IKeyData keyData, byte[] data, byte[] iv) {
        final int blkSize = getBlockSize();
        byte[] mac = iv == null ? new byte[blkSize] : iv;
        byte[] padded = addPadding(data, PaddingMethod.METHOD1, 0);
        // Each round passes no IV to encrypt, so chaining comes only from xoring the previous MAC
        // into the block. For example, data padded to 32 bytes takes two rounds and returns the
        // second block's ciphertext.
        for (int i = 0; i < padded.length; i += blkSize) {
            mac = encrypt(keyData, null, utility.xor(mac, Arrays.copyOfRange(padded, i, i + blkSize)));
        }
        return mac;
    }

    @Override
    public IKeyData getKeyInfo(byte[] keyBytes) {
        KeyData keyData = new KeyData();
        keyData.setKey(new SecretKeySpec(keyBytes, "AES"));
        return keyData;
    }
}
