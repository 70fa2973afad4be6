/*
 * Validates a flags byte against fixed bit masks, throwing UsageException when a required
 * combination is missing, and returns an 8-byte data array only when the flags select it. The
 * single-mask predicates are combined by the require and check methods. Each of those also
 * rewrites the shared static counters opCounter and stateIndex, but no result or exception depends
 * on them. Exception messages come from decodeString, which guards the shared IndexState fields
 * with IndexState.lock.
 */
package com.ralvelor.nfclib.icode;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.tables.IndexState;

// Every call scrambles the two counters; stateIndex always stays odd and opCounter even.
final class ByteHelper {
    /**
     * Counters written by most methods as (other + constant) % 128, which keeps both in 0..127; no
     * method branches on their values.
     */
    private static int opCounter = 0;
    private static int stateIndex = 1;
    /**
     * Select the input decodeString reads: useBytes picks the encoded string's bytes, else
     * useChars picks text's chars, else the codes array.
     */
    private static boolean useBytes = true;
    /**
     * Lookup table read by decodeString; key is subtracted from every char taken from it.
     */
    private static char[] table = {};
    private static boolean useChars = true;
    private static int key = 174;

    // Returns the data when the flags select it (it must then be 8 bytes long), otherwise an empty array.
    static byte[] checkedBytes(byte b, byte[] data) {
        opCounter = (stateIndex + 25) % 128;
        // Flags 0x20 with 0x04 clear take the default branch and require data; 0x24 returns an
        // empty array without looking at data, so data may be null there.
        switch (checkMode(b) ? 1 : 0) {
            case 0:
                return new byte[0];
            default:
                // Throws UsageException for null or wrongly sized data, so the caller never
                // receives an array of any other length.
                checkLength(data);
                stateIndex = (opCounter + 3) % 128;
                return data;
        }
    }

    /**
     * Passes only for a non-null array of exactly 8 bytes; null and, for example, a 16-byte array
     * both reach the throw.
     */
    private static void checkLength(byte[] data) {
        int i = stateIndex;
        opCounter = (i + 33) % 128;
        if (data != null) {
            opCounter = (i + 17) % 128;
            if (data.length == 8) {
                return;
            }
        }
        throw new UsageException(decodeString(127 - (ViewConfiguration.getJumpTapTimeout() >> 16), (String) null, (int[]) null, "").intern());
    }

    // True when bit 0x04 is clear and bit 0x20 is set.
    private static boolean checkMode(byte b) {
        opCounter = (stateIndex + 9) % 128;
        // Mask 0x04 is tested first, so 0x24 is rejected even though 0x20 is set.
        if (isBit3Set(b)) {
            return false;
        }
        if ((b & 32) != 32) {
            return false;
        }
        stateIndex = (opCounter + 91) % 128;
        opCounter = (stateIndex + 57) % 128;
        return true;
    }

    /**
     * Tests mask 0x04: 0x06 gives true, 0x02 gives false.
     */
    private static boolean isBit3Set(byte b) {
        int i = opCounter;
        stateIndex = (i + 85) % 128;
        boolean set = true;
        if (!((b & 4) == 4)) {
            set = false;
        }
        if (set) {
            stateIndex = (i + 95) % 128;
            return true;
        }
        opCounter = (stateIndex + 35) % 128;
        return false;
    }

    /**
     * Tests mask 0x20 only, so 0xA0 also gives true.
     */
    static boolean isBit5Set(byte b) {
        stateIndex = (opCounter + 65) % 128;
        if ((b & 32) == 32) {
            return true;
        }
        opCounter = (stateIndex + 73) % 128;
        return false;
    }

    /**
     * Tests mask 0x10.
     */
    static boolean isBit4Set(byte b) {
        if ((b & 16) != 16) {
            return false;
        }
        int i = opCounter;
        stateIndex = (i + 1) % 128;
        stateIndex = (i + 71) % 128;
        return true;
    }

    /**
     * Tests mask 0x40; the counter writes differ per branch, but the result depends only on that
     * bit.
     */
    static boolean isBit7Set(byte b) {
        int i = opCounter;
        stateIndex = (i + 27) % 128;
        if ((b & 64) == 64) {
            stateIndex = (i + 65) % 128;
            return true;
        }
        stateIndex = (i + 77) % 128;
        return false;
    }

    /**
     * Tests mask 0x02.
     */
    private static boolean isBit1Set(byte b) {
        stateIndex = (opCounter + 33) % 128;
        if ((b & 2) != 2) {
            return false;
        }
        opCounter = (stateIndex + 77) % 128;
        opCounter = (stateIndex + 73) % 128;
        return true;
    }

    static void requireBit5Or1(byte b) {
        stateIndex = (opCounter + 77) % 128;
        // isBit1Set runs only when 0x20 is clear: 0x02 fails the first test and passes the second,
        // while 0x01 fails both and throws.
        if (!isBit5Set(b) && !isBit1Set(b)) {
            throw new UsageException(decodeString((KeyEvent.getMaxKeyCode() >> 16) + 127, (String) null, (int[]) null, "").intern());
        }
        stateIndex = (opCounter + 43) % 128;
    }

    /**
     * Throws unless mask 0x04 is set.
     */
    static void requireBit3(byte b) {
        stateIndex = (opCounter + 51) % 128;
        if (!isBit3Set(b)) {
            throw new UsageException(decodeString((ViewConfiguration.getDoubleTapTimeout() >> 16) + 127, (String) null, (int[]) null, "").intern());
        }
        opCounter = (stateIndex + 41) % 128;
    }

    /**
     * Throws unless mask 0x20 is set.
     */
    static void requireBit5(byte b) {
        opCounter = (stateIndex + 57) % 128;
        if (!isBit5Set(b)) {
            throw new UsageException(decodeString(126 - TextUtils.indexOf("", '0'), (String) null, (int[]) null, "").intern());
        }
        stateIndex = (opCounter + 125) % 128;
    }

    /**
     * Rejects any byte with mask 0x10 set: 0x30 throws, while 0x20 passes.
     */
    static void checkFlags(byte b) {
        opCounter = (stateIndex + 43) % 128;
        boolean isBit4Set = isBit4Set(b);
        if (isBit4Set) {
            throw new UsageException(decodeString(TextUtils.indexOf("", "", 0, 0) + 127, (String) null, (int[]) null, "").intern());
        }
        stateIndex = (opCounter + 29) % 128;
    }

    /**
     * Requires 0x10 or 0x20; 0x10 alone is enough, and 0x00 throws.
     */
    static void validateFlags(byte b) {
        stateIndex = (opCounter + 27) % 128;
        if (!isBit4Set(b) && !isBit5Set(b)) {
            throw new UsageException(decodeString(TextUtils.getTrimmedLength("") + 127, (String) null, (int[]) null, "").intern());
        }
        stateIndex = (opCounter + 93) % 128;
    }

    // Builds the message by reading the lookup table through the given indices in reverse order.
    private static String decodeString(int offset, String text, int[] codes, String encoded) {
        String result;
        if ("".equals(encoded)) return "";
        try {
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] chars = text != null ? text.toCharArray() : null;
            // IndexState.base and IndexState.offset act as the loop bound and index and are shared
            // statics, so the lock stops concurrent decodes from overwriting each other's
            // position.
            synchronized (IndexState.lock) {
                char[] source = table;
                int shift = key;
                if (useBytes) {
                    IndexState.base = bytes.length;
                    char[] decoded = new char[IndexState.base];
                    IndexState.offset = 0;
                    while (IndexState.offset < IndexState.base) {
                        decoded[IndexState.offset] = (char) (source[offset + bytes[(IndexState.base - 1) - IndexState.offset]] - shift);
                        IndexState.offset++;
                    }
                    result = new String(decoded);
                } else {
                    if (useChars) {
                        IndexState.base = chars.length;
                        char[] decoded = new char[IndexState.base];
                        IndexState.offset = 0;
                        while (IndexState.offset < IndexState.base) {
                            decoded[IndexState.offset] = (char) (source[(chars[(IndexState.base - 1) - IndexState.offset] - offset)] - shift);
                            IndexState.offset++;
                        }
                        result = new String(decoded);
                    } else {
                        IndexState.base = codes.length;
                        char[] decoded = new char[IndexState.base];
                        IndexState.offset = 0;
                        while (IndexState.offset < IndexState.base) {
                            decoded[IndexState.offset] = (char) (source[(codes[(IndexState.base - 1) - IndexState.offset] - offset)] - shift);
                            IndexState.offset++;
                        }
                        result = new String(decoded);
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
