/*
 * Computes a block-cipher CMAC over a message, using the key held in a KeyData. It derives subkeys
 * K1 and K2 by encrypting a zero block and shifting the result left one bit. It masks the last
 * block of the padded message with one subkey, then CBC-chains every block from the IV, and the
 * last cipher output is the MAC.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class CmacCryptoImpl extends CryptoAlgorithmBase
{

    CmacCryptoImpl(ICrypto.CryptAlgoMode mode, IUtility utility) {
        super(mode, utility);
    }

    CmacCryptoImpl(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
        super(mode, utility, provider);
    }

    @Override
    public final byte[] getCMAC(IKeyData keyData, byte[] bytes, byte[] iv) {
        // Because of the cast, an IKeyData that is not a KeyData throws ClassCastException.
        Key key = ((KeyData) keyData).getKey();

        if (iv == null) {
            // A null IV becomes an all-zero block as wide as the cipher block.
            iv = new byte[cipher.getBlockSize()];
            Arrays.fill(iv, (byte) 0);
        }

        byte[] paddedBytes;
        // Messages shorter than 32 bytes are padded up to 32; longer ones are copied, zero-padded
        // to whole blocks, so the caller's array is left untouched.
        if (bytes.length < 32) {
            paddedBytes = addPadding(bytes,
                ICryptoGram.PaddingMethod.METHOD1, 32 - bytes.length);
        } else {
            paddedBytes = addPadding(bytes, ICryptoGram.PaddingMethod.METHOD1, 0);
        }

        byte[] K1 = new byte[16];
        byte[] K2 = new byte[16];
        try {
            // The key is loaded before the first doFinal because the subkey block and every chain
            // step use it.
            initEncrypt(key);

            int blockSize = cipher.getBlockSize();
            byte[] L = cipher.doFinal(new byte[blockSize]);
            System.arraycopy(utility.shiftOneBitLeft(L), 0, K1, 0, 16);
            // If L's top bit was set, the shifted value is reduced by XORing its last byte with
            // 0x87 for 16-byte blocks, or 0x1B otherwise; for example, L[0] = 0x9A leaves K1[15]
            // XORed with 0x87.
            if ((L[0] & 0x80) != 0x00) {
                if (blockSize == 16)
                    K1[15] ^= (byte) 0x87;
                else
                    K1[15] ^= (byte) 0x1B;
            }
            // Input of 32 bytes or more that fills its last block is masked with K1; every other
            // length takes the K2 branch.
            if (bytes.length >= 32 && bytes.length % blockSize == 0) {
                byte[] temp = Arrays.copyOfRange(paddedBytes, paddedBytes.length - blockSize, paddedBytes.length);
                System.arraycopy(utility.xor(temp, K1), 0, paddedBytes, paddedBytes.length - blockSize, blockSize);
            } else {
                // Writes the 0x80 marker directly after the message.
                paddedBytes[bytes.length] = (byte) 0x80;
                // K2 is K1 shifted left once more, reduced by the same rule but tested on K1's top
                // bit.
                System.arraycopy(utility.shiftOneBitLeft(K1), 0, K2, 0, 16);
                if ((K1[0] & 0x80) != 0x00) {
                    if (blockSize == 16)
                        K2[15] ^= (byte) 0x87;
                    else
                        K2[15] ^= (byte) 0x1B;
                }
                byte[] tmp = Arrays.copyOfRange(paddedBytes, paddedBytes.length - blockSize, paddedBytes.length);
                // For example, a 10-byte message with 16-byte blocks gives a 32-byte buffer with
                // 0x80 at index 10, and K2 is XORed into bytes 16 to 31.
                System.arraycopy(utility.xor(tmp, K2), 0, paddedBytes, paddedBytes.length - blockSize, blockSize);
            }
            for (int i = 0; i < paddedBytes.length; i += blockSize) {
                // Each step XORs the running value with the next block and encrypts it, so iv ends
                // as the last cipher block.
                iv = cipher.doFinal(utility.xor(iv, Arrays.copyOfRange(paddedBytes, i, i + blockSize)));
            }
        } catch (IllegalBlockSizeException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }
        return iv;
    }
}
