/*
 * Parses a card FCI byte array whose byte 2 is 193 (0xC1) into a token size, two key versions and
 * a set of capability flags. The constructor copies the input, checks its length and type byte,
 * then calls decodeFCIData once to fill the instance fields; the getters only read those fields
 * afterwards. The static counters readerPos and nextState are shared by every instance:
 * decodeFCIData and each getter add a constant to one of them and keep the result modulo 128.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.KeyEvent;

import com.ralvelor.nfclib.tables.ShiftState;
import com.ralvelor.nfclib.exceptions.UsageException;

public class IdentityFCIInfoForC1Type {
    private int mstTokenSize = 0;
    private byte mstAccessKeyVersion = 0;
    private byte offlineTransactionKeyVersion = 0;
    private boolean isSecureMessagingSupported = false;
    private boolean isStaticKeyBasedDynamicEncryptionSupported = false;
    private boolean isMSTStaticallySigned = false;
    private boolean isECCDynamicAuthenticationSupported = false;
    private boolean isOfflineTransactionKeyIsDiversified = false;
    private boolean isMSTAccessKeyIsDiversified = false;
    private String identityType = "";
    private boolean isOfflineTransactionIsAllowed = false;
    /**
     * A private copy made in the constructor, so changes the caller makes to its array after
     * construction do not reach the decoded values.
     */
    private final byte [] fciData;

    public IdentityFCIInfoForC1Type(byte [] fciData) {
        // A null argument fails here with a NullPointerException, before the length and type check
        // runs.
        this. fciData = new byte[fciData.length];
        System.arraycopy(fciData, 0, this.fciData, 0, fciData.length);
        // the fields run to byte 8: a shorter FCI is refused like one of another type
        if (fciData.length < 9 || (fciData[2] & 0xFF) != 193)
        {
            // The exception message is built at run time by decryptString rather than written out
            // as a literal.
            throw new UsageException(decryptString("", 56983 - KeyEvent.keyCodeFromString("")).intern());
        }
        // Runs only after the check above, so indexes 4 through 8 read below are known to exist.
        decodeFCIData();
    }

    // Opaque-predicate counters: readerPos always stays even and nextState odd,
    // so the branches below that throw are never taken.
    private static int readerPos = 0;
    private static int nextState = 1;

    /**
     * Reads fixed offsets: byte 4 is the token size, bytes 5 and 6 are key versions, byte 8 holds
     * capability bits 0x01, 0x02, 0x10 and 0x20, and byte 7 holds bits 0x01, 0x02, 0x80 and a
     * four-bit field under mask 0x3C. Flags whose bit is clear keep their initial false.
     */
    private void decodeFCIData()
    {
        int state = nextState;
        int next = state + 79;
        readerPos = next % 128;
        if (next % 2 != 0) {}
        // Masked so the size reads unsigned in 0..255: a byte of 0xF0 gives 240, not -16.
        mstTokenSize = fciData[4] & 0xFF;
        // Kept as a signed byte, so a version of 0x80 or above comes back negative from its
        // getter.
        mstAccessKeyVersion = fciData[5];
        offlineTransactionKeyVersion = fciData[6];
        if ((fciData[8] & 1) == 1) {
            isSecureMessagingSupported = true;
        }
        switch ((fciData[8] & 2) == 2 ? 1 : 0) {
            case 0:
                break;
            default:
                next = state + 107;
                readerPos = next % 128;
                if (next % 2 != 0) {}
                isStaticKeyBasedDynamicEncryptionSupported = true;
        }
        // Bits 0x04 and 0x08 of byte 8 are not examined by this method.
        if ((fciData[8] & 16) == 16)
        {	next = state + 57;
            readerPos = next % 128;
            if (next % 2 != 0) {}
            isMSTStaticallySigned = true;
        }
        if ((fciData[8] & 32) == 32) {
            isECCDynamicAuthenticationSupported = true;
        }

        switch ((fciData[7] & 1) == 1 ? 1 : 0) {
            case 0:
                break;
            default:
                next = state + 97;
                readerPos = next % 128;
                switch (next % 2 != 0 ? 1 : 0) {
                    case 1:
                        isOfflineTransactionKeyIsDiversified = false;
                        break;
                    default:
                        isOfflineTransactionKeyIsDiversified = true;
                }

        }
        switch ((fciData[7] & 2) == 2 ? 1 : 0) {
            case 1:
                next = state + 79;
                readerPos = next % 128;
                if (next % 2 != 0) {}
                isMSTAccessKeyIsDiversified = true;
                break;
        }
        // Mask 60 is 0x3C, bits 2 to 5 of byte 7. identityType is set only when all four are zero;
        // for example 0x81 & 0x3C is 0, so it is set, while 0x84 & 0x3C is 0x04, so identityType
        // stays at its initial value.
        if ((fciData[7] & 60) == 0)
        {	next = readerPos + 69;
            nextState = next % 128;
            identityType = decryptString("", next % 2 == 0 ? Color.red(0) + 28774 : 9257 - Color.red(0)).intern();
        }
        // 128 is the top bit, 0x80, of byte 7.
        if ((fciData[7] & 128) == 128) {
            next = nextState + 101;
            readerPos = next % 128;
            switch (next % 2 != 0 ? 1 : 0) {
                case 0:
                    isOfflineTransactionIsAllowed = true;
                    break;
                default:
                    isOfflineTransactionIsAllowed = false;
            }
        }
    }

    /**
     * Like every getter below, this advances one of the shared static counters modulo 128 before
     * returning a field that was fixed during construction.
     */
    public int getMstTokenSize() {
        int next = readerPos + 105;
        int pos = next % 128;
        nextState = pos;
        if (next % 2 == 0) {}
        pos += 73;
        readerPos = pos % 128;
        return mstTokenSize;
    }

    public byte getMstAccessKeyVersion() {
        int next = readerPos + 3;
        nextState = next % 128;
        switch (next % 2 == 0 ? 1 : 0) {
            case 1:
                int length = ((Object[]) null).length;
                return mstAccessKeyVersion;
            default:
                return mstAccessKeyVersion;
        }
    }

    public byte getOfflineTransactionKeyVersion() {
        int next = readerPos + 111;
        nextState = next % 128;
        switch(next % 2 == 0 ? 1 : 0) {
            case 0:
                break;
            default:
                ((IdentityFCIInfoForC1Type) null).superHashCode();
        }
        next = nextState + 113;
        readerPos = next % 128;
        switch (next % 2 != 0 ? 1 : 0) {
            case 0:
                return offlineTransactionKeyVersion;
            default:
                int result = 3 / 0;
                return offlineTransactionKeyVersion;
        }
    }

    public boolean isSecureMessagingSupported() {
        int next = readerPos + 53;
        int pos = next % 128;
        nextState = pos;
        if (next % 2 == 0) {}
        pos += 81;
        readerPos = pos % 128;
        switch (pos % 2 != 0 ? 1 : 0) {
            case 0:
                return isSecureMessagingSupported;
            default:
                int result = 59 / 0;
                return isSecureMessagingSupported;
        }
    }

    public boolean isStaticKeyBasedDynamicEncryptionSupported() {
        int next = readerPos + 1;
        nextState = next % 128;
        switch (next % 2 == 0 ? 1 : 0) {
            case 1:
                ((IdentityFCIInfoForC1Type) null).superHashCode();
                return isStaticKeyBasedDynamicEncryptionSupported;
            default:
                return isStaticKeyBasedDynamicEncryptionSupported;
        }
    }

    public boolean isMSTStaticallySigned() {
        int next = readerPos + 57;
        nextState = next % 128;
        switch(next % 2 == 0 ? 0 : 1) {
            case 1:
                break;
            default:
                ((IdentityFCIInfoForC1Type) null).superHashCode();
        }
        next = nextState + 107;
        readerPos = next % 128;
        switch (next % 2 != 0 ? 1 : 0) {
            case 1:
                ((IdentityFCIInfoForC1Type) null).superHashCode();
                return isMSTStaticallySigned;
            default:
                return isMSTStaticallySigned;
        }
    }

    public boolean isECCDynamicAuthenticationSupported() {
        int next = readerPos + 85;
        nextState = next % 128;
        switch (next % 2 == 0 ? 1 : 0) {
            case 0:
                break;
            default:
                ((IdentityFCIInfoForC1Type) null).superHashCode();
        }
        next = readerPos + 37;
        nextState = next % 128;
        return isECCDynamicAuthenticationSupported;
    }

    public boolean isOfflineTransactionKeyIsDiversified() {
        int next = readerPos + 33;
        int pos = next % 128;
        nextState = pos;
        switch(next % 2 == 0 ? 1 : 0) {
            case 0:
                break;
            default:
                int result = 8 / 0;
        }
        pos += 33;
        readerPos = pos % 128;
        switch (pos % 2 != 0 ? 1 : 0) {
            case 1:
                int length = ((Object[]) null).length;
                return isOfflineTransactionKeyIsDiversified;
            default:
                return isOfflineTransactionKeyIsDiversified;
        }
    }

    public boolean isMSTAccessKeyIsDiversified() {
        int next = nextState + 51;
        int pos = next % 128;
        readerPos = pos;
        if (next % 2 != 0) {}
        pos += 97;
        nextState = pos % 128;
        return isMSTAccessKeyIsDiversified;
    }

    public String getIdentityType() {
        int next = readerPos + 93;
        int pos = next % 128;
        nextState = pos;
        if (next % 2 == 0) {}
        pos += 31;
        readerPos = pos % 128;
        switch (pos % 2 != 0 ? 1 : 0) {
            case 1:
                int length = ((Object[]) null).length;
                return identityType;
            default:
                return identityType;
        }
    }

    public boolean isOfflineTransactionIsAllowed() {
        int state = nextState;
        int next = state + 7;
        readerPos = next % 128;
        if (next % 2 != 0) {}
        state += 33;
        readerPos = state % 128;
        return isOfflineTransactionIsAllowed;
    }

    /**
     * Only the low 16 bits of this key matter, because the XOR result is cast to char in
     * decryptString.
     */
    private static long xorKey = 4830965018929473829l;
    /**
     * Each output char at index i is the input char XORed with i times keyCode and with xorKey. A
     * null target leaves enArr null and fails at enArr.length.
     */
    private static String decryptString(String target, int keyCode) {
        final char[] enArr = target != null ? target.toCharArray() : null;
        // The loop index and the multiplier live in static fields of ShiftState, so the lock keeps
        // concurrent callers from overwriting each other's index mid-loop.
        synchronized (ShiftState.lock) {
            ShiftState.seq = keyCode;
            final char[] decArr = new char[enArr.length];
            for (ShiftState.shift = 0; ShiftState.shift < enArr.length; ShiftState.shift++) {
                decArr[ShiftState.shift] = (char) (enArr[ShiftState.shift] ^ (ShiftState.shift * ShiftState.seq) ^ xorKey);
            }
            return new String(decArr);
        }
    }

    /**
     * Returns Object's identity hash, bypassing any override of hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
