package com.ralvelor.nfclib.clonedetection;

import android.graphics.Color;
import android.nfc.tech.NfcA;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.CipherState;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

public class UltralightCloneDetection {


    /**
     * Checks whether the tag UID starts with 0x34 and compares the data read from page 0x13.
     *
     * @param nfcA tag technology to connect to.
     * @return true if the tag is detected, else false.
     */
    public static boolean detectMikron(NfcA nfcA) throws CloneDetectedException {

        byte[] signature;
        byte[] clonePattern = new byte[]{};

        try {
            nfcA.connect();
        } catch (IOException io) {
            Log.d(decode(1228044222 - View.resolveSizeAndState(0, 0, 0), "",
                    (char) (57340 - Color.argb(0, 0, 0, 0)), "", "").intern(), io.getMessage());
        }

        byte[] tagId = nfcA.getTag().getId();
        byte[] buffer;

        if (tagId[0] == (byte) 0x34) {
            try {
                // Read page 0x13
                buffer = nfcA.transceive(Utilities.append((byte) 0x30, (byte) 0x13));
                signature = Arrays.copyOfRange(buffer, 0, 4);

                if (!Arrays.equals(signature, clonePattern)) {
                    nfcA.close();
                    return false;
                }

                int iFlag = stateB + 123;
                stateA = iFlag % 128;
                if (iFlag % 2 != 0) {
                    nfcA.close();
                    return false;
                }
                nfcA.close();
                return true;
            } catch (IOException e) {
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                Log.d(decode(1228044223 - Long.signum(zoomControlsTimeout), "",
                        (char) (57339 - MotionEvent.axisFromString("")), "", "").intern(), e.getMessage(), e);
                // close nfcA
                try {
                    nfcA.close();
                } catch (IOException ex) {
                    Log.d(decode(Gravity.getAbsoluteGravity(0, 0) + 1228044222, "",
                            (char) (57340 - View.getDefaultSize(0, 0)), "", "").intern(), e.getMessage(), e);
                }
            }
            int iFlag = stateA + 83;
            stateB = iFlag % 128;
            return false;
        }

        // close nfcA
        try {
            nfcA.close();
        } catch (IOException ex) {
            Log.d(decode(1228044221 - TextUtils.lastIndexOf("", '0', 0, 0), "",
                    (char) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 57340), "", "").intern(),
                    ex.getMessage(), ex);
        }

        return false;
    }


    private static int stateA = 0;
    private static int stateB = 1;

    private static long mixKey;
    private static int saltValue;
    private static char xorKey;


    static void initFields() {

        mixKey = -3086103925436324889L;
        saltValue = 0;
        xorKey = '\u0000';

    }

    static {
        initFields();
        KeyEvent.normalizeMetaState(0);
        TextUtils.indexOf("", '0', 0, 0);
        int c = stateB + 83;
        stateA = c % 128;
    }

    // Decodes a hidden string.
    private static String decode(int shift, String seedText, char mask, String keyText, String data) {


        char[] input = (data != null) ? data.toCharArray() : null;
        char[] keyChars = (keyText != null) ? keyText.toCharArray() : null;
        char[] seedChars = (seedText != null) ? seedText.toCharArray() : null;
        if (keyChars.length == 0) return "";
        String result;
        synchronized (CipherState.lock) {
            char[] corrupt = keyChars.clone();
            char[] correct = seedChars.clone();
            corrupt[0] = (char) (mask ^ corrupt[0]);
            correct[2] += (char) (shift);
            char[] output = new char[input.length];
            CipherState.position = 0;
            while (CipherState.position < input.length) {
                int ind1 = (CipherState.position + 2) % 4;
                int ind2 = (CipherState.position + 3) % 4;
                CipherState.tempChar = (char) ((corrupt[CipherState.position % 4] * 32718 + correct[ind1]) % 65535);
                correct[ind2] = (char) ((corrupt[ind2] * 32718 + correct[ind1]) / 65535);
                corrupt[ind2] = CipherState.tempChar;
                output[CipherState.position] = (char) (corrupt[ind2] ^ input[CipherState.position] ^ mixKey ^ saltValue ^ xorKey);
                CipherState.position = CipherState.position + 1;
            }
            result = new String(output);
        }
        return result;
    }
}
