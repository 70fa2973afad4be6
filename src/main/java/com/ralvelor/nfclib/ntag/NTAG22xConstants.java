/*
 * Holds NTAG22x constants: four zero-length byte arrays, plus a private character table that is
 * decoded into strings on demand. The static initializer loads the table and key through
 * initStringTable first. It then makes a run of platform calls, assigns the arrays, and derives
 * mode from sequence. decryptString reads slices of the table while holding a lock shared with
 * XorStringHolder, and uses that holder's static seq field as its loop index, so it works only
 * after initStringTable has run.
 */
package com.ralvelor.nfclib.ntag;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.tables.XorStringHolder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class NTAG22xConstants {
    private static int sequence;
    private static int mode;

    static {
        sequence = 0;
        mode = 1;
        // Runs before anything else in the initializer so that stringTable and cipherKey are set
        // before any decryptString call can read them.
        initStringTable();
        // Platform calls whose results are discarded
        {
            Color.red(0);
            AndroidCharacter.getMirror('0');
            ViewConfiguration.getWindowTouchSlop();
            ViewConfiguration.getTapTimeout();
            android.os.Process.myTid();
            View.resolveSize(0, 0);
            ExpandableListView.getPackedPositionType(0L);
            android.os.Process.getElapsedCpuTime();
            AudioTrack.getMaxVolume();
            Color.blue(0);
            ViewConfiguration.getScrollBarSize();
            Color.rgb(0, 0, 0);
            ViewConfiguration.getScrollBarFadeDuration();
            ImageFormat.getBitsPerPixel(0);
            AudioTrack.getMinVolume();
            TextUtils.getOffsetAfter("", 0);
            TextUtils.indexOf("", '0', 0, 0);
            ViewConfiguration.getGlobalActionKeyTimeout();
            SystemClock.uptimeMillis();
            ExpandableListView.getPackedPositionChild(0L);
            ViewConfiguration.getKeyRepeatDelay();
            ViewConfiguration.getTouchSlop();
            KeyEvent.getModifierMetaStateMask();
            View.resolveSizeAndState(0, 0, 0);
            android.os.Process.myPid();
            ViewConfiguration.getMaximumFlingVelocity();
            ViewConfiguration.getGlobalActionKeyTimeout();
            ViewConfiguration.getFadingEdgeLength();
            ExpandableListView.getPackedPositionChild(0L);
            Color.green(0);
            ExpandableListView.getPackedPositionForGroup(0);
            View.MeasureSpec.makeMeasureSpec(0, 0);
            ViewConfiguration.getLongPressTimeout();
            ViewConfiguration.getDoubleTapTimeout();
            Color.red(0);
            TextUtils.indexOf("", '0');
            AudioTrack.getMinVolume();
            ImageFormat.getBitsPerPixel(0);
            View.MeasureSpec.getMode(0);
            SystemClock.uptimeMillis();
            TextUtils.getCapsMode("", 0, 0);
            ViewConfiguration.getTapTimeout();
            Color.argb(0, 0, 0, 0);
            android.os.Process.getGidForName("");
            View.combineMeasuredStates(0, 0);
            ExpandableListView.getPackedPositionChild(0L);
            Drawable.resolveOpacity(0, 0);
            TextUtils.indexOf("", '0', 0);
            PointF.length(0.0f, 0.0f);
            ViewConfiguration.getGlobalActionKeyTimeout();
            Color.alpha(0);
            ViewConfiguration.getScrollDefaultDelay();
            TextUtils.indexOf("", '0');
            KeyEvent.getModifierMetaStateMask();
            ViewConfiguration.getFadingEdgeLength();
            KeyEvent.normalizeMetaState(0);
            ViewConfiguration.getJumpTapTimeout();
            ViewConfiguration.getGlobalActionKeyTimeout();
            KeyEvent.getModifierMetaStateMask();
            SystemClock.uptimeMillis();
            ViewConfiguration.getMaximumFlingVelocity();
            android.os.Process.getElapsedCpuTime();
            ViewConfiguration.getScrollBarFadeDuration();
            View.resolveSizeAndState(0, 0, 0);
            MotionEvent.axisFromString("");
            android.os.Process.myTid();
            TextUtils.indexOf("", '0', 0);
            ViewConfiguration.getScrollDefaultDelay();
            KeyEvent.normalizeMetaState(0);
            ViewConfiguration.getMinimumFlingVelocity();
            ViewConfiguration.getWindowTouchSlop();
            SystemClock.elapsedRealtime();
            KeyEvent.normalizeMetaState(0);
            KeyEvent.getDeadChar(0, 0);
            ViewConfiguration.getJumpTapTimeout();
            TextUtils.indexOf("", "");
            android.os.Process.getGidForName("");
            Color.rgb(0, 0, 0);
            Color.alpha(0);
            TypedValue.complexToFraction(0, 0.0f, 0.0f);
            KeyEvent.getModifierMetaStateMask();
            View.resolveSize(0, 0);
            ExpandableListView.getPackedPositionChild(0L);
            ExpandableListView.getPackedPositionForGroup(0);
            ExpandableListView.getPackedPositionChild(0L);
            View.MeasureSpec.getMode(0);
            TextUtils.lastIndexOf("", '0', 0, 0);
            ViewConfiguration.getJumpTapTimeout();
            ViewConfiguration.getTouchSlop();
            TypedValue.complexToFraction(0, 0.0f, 0.0f);
        }
        // Each array is a separate zero-length instance, so the four fields are equal in content
        // but never identical by reference.
        emptyBytes = new byte[]{};
        emptyData = new byte[]{};
        emptyBuffer = new byte[]{};
        emptyPayload = new byte[]{};
        // With sequence at 0, next is 63, so mode becomes 63 % 128 = 63. Because 63 is odd, the
        // throw branch below is not taken.
        int next = sequence + 63;
        mode = next % 128;
        boolean even = next % 2 == 0;
        if (even) {
            throw null;
        }
    }

    static final byte[] emptyBytes;
    static final byte[] emptyData;
    static final byte[] emptyBuffer;
    static final byte[] emptyPayload;
    /**
     * Filled once by initStringTable; decryptString only reads slices of it.
     */
    private static char[] stringTable;
    private static long cipherKey;

    // Decodes a slice of the table by XOR with the position-scaled key and the salt
    private static String decryptString(int length, int offsetStart, char cipherSalt) {
        // XorStringHolder.seq is static and shared, so this lock serializes callers. Without it,
        // concurrent decodes would overwrite each other's index and produce mixed output.
        synchronized (XorStringHolder.lock) {
            char[] decryptedChars = new char[length];
            // Reset because seq still holds the end position of the previous call.
            XorStringHolder.seq = 0;
            while (XorStringHolder.seq < length) {
                // Character i is table[offsetStart + i] XOR (i * cipherKey) XOR salt, and the char
                // cast keeps only the low 16 bits of the long product. At i = 0 the key term is
                // zero, so only the salt applies. offsetStart + length must not exceed 1512, or
                // the table read throws ArrayIndexOutOfBoundsException.
                decryptedChars[XorStringHolder.seq] = (char) (stringTable[XorStringHolder.seq + offsetStart] ^ XorStringHolder.seq * cipherKey ^ cipherSalt);
                XorStringHolder.seq++;
            }
            return new String(decryptedChars);
        }
    }

    static 
    void initStringTable() {
        // Filling 1512 chars takes 3024 source bytes, read as big-endian pairs because that is
        // ByteBuffer's default byte order.
        char[] table = new char[1512];
        try {
            // ISO-8859-1 maps each character to exactly one byte, so the byte count equals the
            // source string's length.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1512);
            stringTable = table;
            cipherKey = 3349770153366831390L;
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is checked. ISO-8859-1 is a charset every Java platform
            // must support, so this path is not expected, and the helper lets it escape without a
            // throws clause.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows the given throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged and
        // unwrapped. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(e)", which tells the compiler the path ends there.
        throw (T) thrown;
    }
}
