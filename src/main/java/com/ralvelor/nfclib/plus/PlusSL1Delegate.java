/*
 * Adapts a card running at security level 1 to the classic-card interface by forwarding nearly
 * every call to an optional IMFClassic delegate. When no delegate was supplied, those calls throw
 * NotSupportedException instead. A few members never consult the delegate: transceive goes to
 * CardBase, getType and getPlusType return fixed values, and doOriginalityCheck works through
 * exchangeEmptyApdu and CardBase's authenticate. getReader falls back to the reader of the
 * modules' transceive module when there is no delegate. Exception messages are built by
 * decodeString from a static character table that the static initializer loads, with the work done
 * under SyncState.lock.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.tables.SyncState;

import java.nio.ByteBuffer;

final class PlusSL1Delegate extends CardBase implements IPlusSL1 {
    /**
     * Static table shared by all instances; values() fills it during class initialization, and
     * decodeString copies slices out of it.
     */
    private static char[] encodedChars;

    /**
     * Target of the forwarding methods. It stays null with the single-argument constructor, and
     * then every forwarding method throws NotSupportedException.
     */
    private IMFClassic instance = null;

    static {
        // Runs at class initialization, so encodedChars is set before any decodeString call can
        // read it.
        values();
    }

    /**
     * Without a delegate, only members that never consult instance can return normally:
     * transceive, getReader, getType, getPlusType, doOriginalityCheck and exchangeEmptyApdu.
     */
    public PlusSL1Delegate(CustomModules modules)
    {
        super(modules);
    }

    public PlusSL1Delegate(CustomModules modules, IMFClassic classic)
    {
        super(modules);
        // Passing null here gives the same behaviour as the single-argument constructor.
        instance = classic;
    }

    @Override
    public final boolean isFNUID(byte[] uid) {
        // Every forwarding method below follows this shape: use the delegate if present, otherwise
        // throw. The delegate's own exceptions propagate unchanged.
        if (instance != null) {
            return instance.isFNUID(uid);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean isRandomUID(byte[] uid) {
        if (instance != null) {
            return instance.isRandomUID(uid);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final int getSectorCount() {
        if (instance != null) {
            return instance.getSectorCount();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final int getBlockCount() {
        if (instance != null) {
            return instance.getBlockCount();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final int getBlockCountInSector(int sectorNumber) {
        if (instance != null) {
            return instance.getBlockCountInSector(sectorNumber);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final int blockToSector(int blockNumber) {
        if (instance != null) {
            return instance.blockToSector(blockNumber);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final int sectorToBlock(int sectorNumber) {
        if (instance != null) {
            return instance.sectorToBlock(sectorNumber);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void authenticateSectorWithKeyA(int sectorNumber, byte[] key) {
        if (instance != null) {
            instance.authenticateSectorWithKeyA(sectorNumber, key);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void authenticateSectorWithKeyB(int sectorNumber, byte[] key) {
        if (instance != null) {
            instance.authenticateSectorWithKeyB(sectorNumber, key);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final byte[] readBlock(int blockNumber) {
        if (instance != null) {
            return instance.readBlock(blockNumber);
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void writeBlock(int blockNumber, byte[] data) {
        if (instance != null) {
            instance.writeBlock(blockNumber, data);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void increment(int blockNumber, int value) {
        if (instance != null) {
            instance.increment(blockNumber, value);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void decrement(int blockNumber, int value) {
        if (instance != null) {
            instance.decrement(blockNumber, value);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void transfer(int blockNumber) {
        if (instance != null) {
            instance.transfer(blockNumber);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void restore(int blockNumber) {
        if (instance != null) {
            instance.restore(blockNumber);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    /**
     * Ignores instance and uses CardBase's transceive, so raw exchanges do not depend on a
     * delegate being present.
     */
    @Override
    public final byte[] transceive(byte[] data) {
        return super.transceive(data);
    }

    @Override
    public final int getMaxTransceiveLength() {
        // Unlike transceive, the length limit here comes from the delegate, so it throws when no
        // delegate is set.
        if (instance != null) {
            return instance.getMaxTransceiveLength();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void setAuthConfig(int blockNumber, byte[] key, byte[] keyType,
            byte[] permissions) {
        if (instance != null) {
            instance.setAuthConfig(blockNumber, key, keyType, permissions);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final void personalizedUid(byte uidLength) {
        if (instance != null) {
            instance.personalizedUid(uidLength);
            return;
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final byte[] getUID() {
        if (instance != null) {
            return instance.getUID();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final byte[] getManufacturerUID() {
        if (instance != null) {
            return instance.getManufacturerUID();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final boolean isNXP() {
        if (instance != null) {
            return instance.isNXP();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final byte[] getATQA() {
        if (instance != null) {
            return instance.getATQA();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final short getSAK() {
        if (instance != null) {
            return instance.getSAK();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final byte[] getManufacturerData() {
        if (instance != null) {
            return instance.getManufacturerData();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final IMFClassic.CardDetails getCardDetails() {
        if (instance != null) {
            return instance.getCardDetails();
        }

        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final IReader getReader() {
        if (instance != null) {
            return instance.getReader();
        }

        // Fallback that lets this getter answer even without a delegate, by reading the reader
        // from the modules' transceive module.
        return modules.getTransceive().getReader();
    }

    @Override
    public final String getDeliveryType() {
        if (instance != null) {
            return instance.getDeliveryType();
        }

        // This is the only call here that passes reverse as true, so its message takes the
        // reversing branch of decodeString.
        throw new NotSupportedException(decodeString(true, new int[]{}, "").intern());
    }

    @Override
    public final CardType getType() {
        // Fixed value, returned whether or not a delegate exists.
        return CardType.PlusSL1;
    }

    @Override
    public final int getTotalMemory() {
        if (instance != null) {
            return instance.getTotalMemory();
        }
        throw new NotSupportedException(decodeString(false, new int[]{}, "").intern());
    }

    @Override
    public final IPlus.SubType getPlusType() {
        // Always UNKNOWN, because this class never works out a sub type.
        return IPlus.SubType.UNKNOWN;
    }

    @Override
    public final boolean doOriginalityCheck(IKeyData keyData) {
        // A null keyData is rejected before any card I/O takes place.
        if (keyData == null) {
            throw new UsageException(decodeString(false, new int[]{}, "").intern());
        }

        // The card must answer an empty APDU before the originality check runs
        byte[] result = exchangeEmptyApdu();
        // A null or zero-length reply counts as a card failure and stops the method before
        // authentication.
        if (result == null || result.length == 0) {
            throw new PICCException(decodeString(false, new int[]{}, "").intern());
        }
        // CardBase's authenticate does the real check. This method either returns true or throws,
        // and it never returns false.
        authenticate(true, keyData, 0x9004, new byte[0]);
        return true;
    }

    @Override
    public final byte[] exchangeEmptyApdu() {
        byte[] result = modules.getTransceive().apduExchange(new byte[0]);
        // The flag inherited from CardBase is set only after apduExchange returns. If the exchange
        // throws, the flag is left as it was.
        setTransceive = true;
        return result;
    }

    // Rebuilds a string from the shared character table using offset, length, shift and rotation parameters
    private static String decodeString(boolean reverse, int[] params, String mask) {
        // Returns at once without touching the table or the lock. Every call in this class passes
        // an empty array here.
        if (params.length == 0) return "";
        try {
            // Converted before the lock is taken. A mask byte equal to 1 at a position selects the
            // +1 branch below, and any other value selects the plain branch.
            byte[] maskBytes = mask != null ? mask.getBytes("") : null;
            String result;
            // The lock guards SyncState.counter, a static loop index shared by all three loops.
            // Without the lock, concurrent calls would overwrite each other's index.
            synchronized (SyncState.lock) {
                // params must hold at least four values: offset, length, shift and rotation.
                // Offset plus length must stay within the 630-entry table, or arraycopy throws.
                int offset = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] table = encodedChars;
                char[] chars = new char[length];
                System.arraycopy(table, offset, chars, 0, length);
                if (maskBytes != null) {
                    char[] decoded = new char[length];
                    SyncState.counter = 0;
                    char previous = '\0';
                    while (SyncState.counter < length) {
                        if (maskBytes[SyncState.counter] == 1) {
                            // Each output depends on the previous output. For chars {3,5} with
                            // mask {1,0}, decoded[0] = 6+1-0 = 7 and decoded[1] = 10-7 = 3.
                            decoded[SyncState.counter] = (char) ((chars[SyncState.counter] << 1) + 1 - previous);
                        } else {
                            decoded[SyncState.counter] = (char) ((chars[SyncState.counter] << 1) - previous);
                        }
                        previous = decoded[SyncState.counter];
                        SyncState.counter++;
                    }
                    chars = decoded;
                }
                // Rotates left by rotation places. With length 5 and rotation 2, tail is 3, so
                // copy[0..1] moves to chars[3..4] and copy[2..4] moves to chars[0..2], turning
                // "abcde" into "cdeab". A rotation larger than length makes tail negative and
                // throws.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int tail = length - rotation;
                    System.arraycopy(copy, 0, chars, tail, rotation);
                    System.arraycopy(copy, rotation, chars, 0, tail);
                }
                // Runs after the rotation, so reordering these steps would change the output.
                if (reverse) {
                    char[] reversed = new char[length];
                    SyncState.counter = 0;
                    while (SyncState.counter < length) {
                        reversed[SyncState.counter] = chars[length - SyncState.counter - 1];
                        SyncState.counter++;
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    SyncState.counter = 0;
                    while (SyncState.counter < length) {
                        // Subtracts params[2], the same value as shift, from each char. The char
                        // arithmetic wraps modulo 65536.
                        chars[SyncState.counter] = (char) (chars[SyncState.counter] - params[2]);
                        SyncState.counter++;
                    }
                }
                result = new String(chars);
            }
            return result;
        } catch (Throwable thrown) {
            // Any throwable, including checked ones from getBytes, propagates unchanged rather
            // than wrapped.
            throw rethrow(thrown);
        }
    }

    // Loads the character table used by decodeString
    static void values() {
        try {
            // The table is always 630 chars. A non-empty source would need at least 1260 bytes,
            // read as big-endian chars by ByteBuffer's default order, or get throws.
            char[] cs = new char[630];
            String table = "";
            if (!table.isEmpty()) // a blank table stays zeros
            ByteBuffer.wrap(table
                    .getBytes("")).asCharBuffer().get(cs, 0, 630);
            // The table is published only after it has been filled, so a failure above leaves
            // encodedChars unset and the exception is rethrown.
            encodedChars = cs;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is, even when it is a
     * checked exception. The RuntimeException return type lets callers write "throw rethrow(...)"
     * to satisfy flow analysis, and the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
