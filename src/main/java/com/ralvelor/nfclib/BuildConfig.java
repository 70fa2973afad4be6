package com.ralvelor.nfclib;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.tables.CharShuffler;

public final class BuildConfig {
    public static final String BUILD_TYPE;
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME;
    public static final String VERSION_NAME;
    public static final int VERSION_CODE = 1;

    private static int state = 0;
    private static int counter = 1;
    private static long key;

    static {
        initKey();
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        VERSION_NAME = decodeString("", 1 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1)).intern();
        float complexValue = TypedValue.complexToFloat(0);
        BUILD_TYPE = decodeString("", 1 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1)).intern();
        LIBRARY_PACKAGE_NAME = decodeString("", 1 + Gravity.getAbsoluteGravity(0, 0)).intern();
        int stateValue = counter + 61;
        state = stateValue % 128;
    }

    // Unshuffles the chars with the key, then XORs everything past the first four chars.
    private static String decodeString(String input, int offset) {
        char[] temp = (input == null) ? null : input.toCharArray();
        synchronized(CharShuffler.lock){
           char[] data = CharShuffler.shuffle(BuildConfig.key, temp, offset);
           int n = data.length;
           CharShuffler.index = 4;
           while (CharShuffler.index < n) {
               CharShuffler.seq = CharShuffler.index - 4;
               data[CharShuffler.index] = (char)(data[CharShuffler.index] ^ data[CharShuffler.index % 4] ^ CharShuffler.seq * BuildConfig.key);
               CharShuffler.index++;
           }
           return new String(data, 4, n - 4);
        }
    }
    static void initKey(){
        BuildConfig.key = -3958469823604419553L;
    }

}
