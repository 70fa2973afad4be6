package com.ralvelor.nfclib.tables;

public final class CharShuffler {
    public static int seq;
    public static int index;
    public static final Object lock = new Object();

    // Splits the chars into the first four slots and the rest, choosing by the mask bits.
    public static char[] shuffle(long mask, char[] chars, int threshold) {
        char[] output = new char[chars.length];
        int left = 0;
        int right = 4;
        for (int i = 0; i < chars.length; i++) {
            boolean isLeft = ((mask >>> i) & 1) == threshold && left < 4;
            if (right < output.length && !isLeft) {
                output[right++] = chars[i];
            } else {
                output[left++] = chars[i];
            }
        }
        return output;
    }
}
