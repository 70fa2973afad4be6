package com.ralvelor.nfclib.desfire;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Leakage Resilient Primitive of NXP's application note AN12304, over AES-128: from a key, the
 * 16 secret plaintexts (algorithm 1) and the updated keys (algorithm 2); the evaluation (algorithm 3)
 * walks the nibbles of its input, most significant first, y := E(y, P[nibble]) from an updated key
 * (or a checkpoint that a caller keeps), and ends with y := E(y, 00..00) when it finalizes.
 */
class Lrp_Eval {
    /**
     * These are the constant blocks of the derivations: UPPER is all 55 and LOWER is all AA.
     */
    private static final byte[] UPPER = filled(0x55), LOWER = filled(0xAA);

    private final byte[] key;
    private final byte[][] plaintexts = new byte[16][];
    private byte[][] updatedKeys;
    private byte[] start;
    private byte[] checkpoint;
    /**
     * One cipher is re-initialised for every block, so an instance must not be shared between
     * threads.
     */
    private final Cipher cipher;

    Lrp_Eval(byte[] key) {
        this.key = key.clone();
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
    }

    private static byte[] filled(int value) {
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) value);
        return block;
    }

    /** The plaintexts and the updated keys 0 to updatedKeyIndex; evaluations start from the last of them. */
    void generateSecretPlaintexts(int updatedKeyIndex) {
        // The plaintext chain starts from E(key, 55..55) and the updated-key chain from E(key,
        // AA..AA).
        byte[] h = aesOperation(key, UPPER, true);
        for (int i = 0; i < 16; i++) {
            plaintexts[i] = aesOperation(h, LOWER, true);
            h = aesOperation(h, UPPER, true);
        }
        // This must run before doEval or rewindUpdatedKey. Index 2, for example, yields three
        // updated keys, 0 to 2.
        updatedKeys = new byte[updatedKeyIndex + 1][];
        h = aesOperation(key, LOWER, true);
        for (int i = 0; i <= updatedKeyIndex; i++) {
            updatedKeys[i] = aesOperation(h, LOWER, true);
            h = aesOperation(h, UPPER, true);
        }
        rewindUpdatedKey(updatedKeyIndex);
    }

    /** Evaluations start from updated key i again, without checkpoint. */
    void rewindUpdatedKey(int updatedKeyIndex) {
        start = updatedKeys[updatedKeyIndex];
        checkpoint = null;
    }

    /** Later evaluations start from this state instead of the updated key. */
    void setCheckpoint(byte[] state) {
        // The state is copied so that later changes by the caller do not move the checkpoint.
        checkpoint = state.clone();
    }

    /** EvalLRP over the first nibbleCount nibbles of x; a fresh array. */
    byte[] doEval(byte[] x, int nibbleCount, boolean finalize) {
        // The copy matters when nibbleCount is 0 and there is no finalize, because y is then
        // returned as is.
        byte[] y = (checkpoint != null ? checkpoint : start).clone();
        for (int i = 0; i < nibbleCount; i++) {
            // The mask clears the sign extension. Example: for the byte A3, A3 >> 4 is FFFFFFFA as
            // an int, masked to 0A; the nibbles go A, then 3.
            int nibble = (i % 2 == 0 ? x[i / 2] >> 4 : x[i / 2]) & 0x0F;
            y = aesOperation(y, plaintexts[nibble], true);
        }
        // Finalizing enciphers a zero block under the key y.
        return finalize ? aesOperation(y, new byte[16], true) : y;
    }

    /** One AES-128 block, enciphered or deciphered. */
    byte[] aesOperation(byte[] key, byte[] block, boolean encrypt) {
        try {
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
    }
}
