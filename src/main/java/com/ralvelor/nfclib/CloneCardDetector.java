/*
 * Reports a tag as cloned by reading one page from it over NfcA and comparing the start of the
 * reply with a fixed pattern. Only tags whose first UID byte is 0x34 are read; for every other tag
 * the check answers false without sending anything. isCloneTag closes the NfcA handle on each of
 * its paths, and an I/O failure is logged and counted as not cloned. When the check passes, detect
 * throws a CloneDetectedException with a message built by decode, and CardTypeResolver rethrows it
 * after clearing its registry.
 */
package com.ralvelor.nfclib;

import android.graphics.ImageFormat;
import android.nfc.tech.NfcA;
import android.view.Gravity;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;
import com.ralvelor.nfclib.tables.CipherState;

import java.io.IOException;
import java.util.Arrays;

/**
 * Checks the tag's UID prefix and its READ response; a tag found to be cloned
 * raises a CloneDetectedException, otherwise the card type stays unknown.
 */
class CloneCardDetector extends AbstractCardDetector {
    /**
     * seed, mask and key are XORed into every character that decode produces; initStatics sets all
     * three.
     */
    private static long seed;
    private static char key;
    private static int mask;
    private static int flowCounter;
    private static int flowState;
    /**
     * Log tag for NxpLogUtils; it is assigned after initStatics in the same static block.
     */
    private static final String TAG;

    static {
        flowCounter = 0;
        flowState = 1;
        initStatics();
        TAG = CloneCardDetector.class.getSimpleName();
        int i = flowState + 29;
        flowCounter = i % 128;
    }

    static void initStatics() {
        seed = 0;
        mask = 0;
        key = '\u6f3a';
    }

    @Override
    public final CardType detect(CustomModules customModules) throws NxpNfcLibException {
        int i = flowState + 115;
        flowCounter = i % 128;
        boolean cloned;
        if (i % 2 != 0) {
            cloned = isCloneTag();
            ((CloneCardDetector) null).baseHashCode();
        } else {
            cloned = isCloneTag();
        }
        // Returning UnknownCard lets the resolver go on to the next detector.
        if (!cloned) {
            CardType type = CardType.UnknownCard;
            int i1 = flowCounter + 55;
            flowState = i1 % 128;
            return type;
        }
        // The message text comes from decode and is interned before the exception is built.
        throw new CloneDetectedException(decode("",
                "", (char) (ImageFormat.getBitsPerPixel(0) + 1), Gravity.getAbsoluteGravity(0, 0),
                "").intern());
    }

    private boolean isCloneTag() {
        NfcA nfcA = NfcA.get(getTag());
        int size = 4;
        int offset = 0;

        byte[] uid = getTag().getId();
        // Maps the UID prefix test to 1 or 0 so that only a 0x34 first byte reaches the read.
        switch (uid[0] == (byte) 0x34 ? 1 : 0) {
            case 1:
                try {
                    // 0x30 is the Type 2 tag READ command, and 0x13 is the page address sent with
                    // it.
                    byte[] page = nfcA.transceive(Utilities.append((byte) 0x30, (byte) 0x13));
                    byte[] clonePattern = new byte[0];
                    // Only the first four bytes of the reply are compared; a reply shorter than
                    // four bytes is zero-padded by copyOfRange.
                    if (Arrays.equals(Arrays.copyOfRange(page, offset, offset + size), clonePattern)) {
                        int i = flowState + 43;
                        flowCounter = i % 128;
                        if (i % 2 != 0) {
                            nfcA.close();
                            return false;
                        }
                        nfcA.close();
                        return true;
                    } else {
                        nfcA.close();
                        int i2 = flowCounter + 115;
                        flowState = i2 % 128;
                        return false;
                    }
                } catch (IOException e) {
                    NxpLogUtils.e(TAG, e.getMessage(), e);
                    try {
                        nfcA.close();
                    } catch (IOException e1) {
                        NxpLogUtils.e(TAG, e1.getMessage(), e1);
                    }

                    return false;
                }

            default:
                try {
                    nfcA.close();
                } catch (IOException e) {
                    NxpLogUtils.e(TAG, e.getMessage(), e);
                }
                return false;


        }


    }

    /* Decodes text with a keystream built from the two key strings and the static key values. */
    private static String decode(String text, String stateKey, char c, int i, String baseKey) {
        // Null strings become null arrays; a null baseKey fails at the length check, and an empty
        // one returns early.
        char[] baseChars = baseKey != null ? baseKey.toCharArray() : null;
        char[] stateChars = stateKey != null ? stateKey.toCharArray() : null;
        char[] textChars = text != null ? text.toCharArray() : null;
        if (baseChars.length == 0) return "";
        String result;
        // CipherState.position and tempChar are shared statics, so the keystream loop runs under
        // their lock.
        synchronized (CipherState.lock) {
            // The key arrays are cloned before being mutated; stateKey needs at least three chars
            // and both keys need four, since indices run modulo 4.
            char[] keyA = baseChars.clone();
            char[] keyB = stateChars.clone();
            keyA[0] = (char) (c ^ keyA[0]);
            keyB[2] += (char) i;
            int length = textChars.length;
            char[] out = new char[length];
            CipherState.position = 0;
            while (CipherState.position < length) {
                int i1 = (CipherState.position + 2) % 4;
                int i2 = (CipherState.position + 3) % 4;
                // Each step is a multiply-add modulo 65535. At position 0, with keyA[0] = 2 and
                // keyB[2] = 5, it gives (2*32718 + 5) % 65535 = 65441.
                CipherState.tempChar = (char) ((keyA[CipherState.position % 4] * 32718 + keyB[i1]) % 65535);
                // The quotient of the same kind of product is carried into keyB before keyA[i2] is
                // replaced.
                keyB[i2] = (char) ((keyA[i2] * 32718 + keyB[i1]) / 65535);
                keyA[i2] = CipherState.tempChar;
                int i3 = CipherState.position;
                char c1 = textChars[CipherState.position];
                // The output has the text's length; each char is the fresh keystream value XOR the
                // input XOR the three static values.
                out[i3] = (char) (keyA[i2] ^ c1 ^ seed ^ mask ^ key);
                CipherState.position++;
            }
            result = new String(out);
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
