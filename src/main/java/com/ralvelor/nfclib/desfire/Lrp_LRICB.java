/*
 * Encrypts and decrypts byte arrays in 16-byte blocks under a counter, deriving a fresh AES key
 * for each block from the counter through the inherited doEval and then applying aesOperation to
 * the block. doCrypt counts how many low hex nibbles of the counter change across all blocks. It
 * evaluates the stable part of the IV once and stores it with setCheckpoint, then evaluates only
 * the changing nibbles for each block. Short and padded blocks are filled with 0x80 followed by
 * zeros, and that marker is stripped again after a padded decryption.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.IndexState;

import java.math.BigInteger;
import java.util.Arrays;

class Lrp_LRICB extends Lrp_Eval {

    /**
     * Index passed to generateSecretPlaintexts at construction and to rewindUpdatedKey at the
     * start of every doCrypt call, so each call starts from the key state for this index.
     */
    private final int encryptionKeyIndex;

    public Lrp_LRICB(byte[] key, int encryptionKeyIndex) {
        super(key);

        this.encryptionKeyIndex = encryptionKeyIndex;
        generateSecretPlaintexts(encryptionKeyIndex);
    }

    public byte[] doEnc(byte[] iv, int noOfOperations, byte[] data, boolean withPadding) throws Exception {
        return doCrypt(iv, noOfOperations, data, withPadding, true);
    }

    /**
     * The flag is passed on as doCrypt's withPadding argument, so true means the decrypted output
     * has its 0x80 padding removed.
     */
    public byte[] doDec(byte[] iv, int noOfOperations, byte[] data, boolean withoutPadding) throws Exception {
        return doCrypt(iv, noOfOperations, data, withoutPadding, false);
    }

    private byte[] doCrypt(byte[] iv, int noOfOperations, byte[] data, boolean withPadding, boolean encrypt) throws Exception {
        validateInput(data, withPadding);

        BigInteger cntr = new BigInteger(1, iv);

        int noNumbersToGo = getNumBlocks(data, withPadding, encrypt);

        // Keeps the result between 0 and noOfOperations; a value of zero would mean the checkpoint
        // covers the whole IV.
        int updates = getNumChangingNibbles(noOfOperations, data, cntr, noNumbersToGo);

        final byte[] output = new byte[noNumbersToGo << 4];

        // Runs before any evaluation so state left by an earlier call cannot affect this one's
        // keys.
        rewindUpdatedKey(encryptionKeyIndex);

        int remainingUpdates = noOfOperations - updates;
        // Evaluates noOfOperations - updates steps of the IV once and sets the result as the
        // checkpoint, which the per-block doEval calls below build on with only the changing
        // nibbles.
        final byte[] _sv3 = this.doEval(iv, remainingUpdates, false);
        this.setCheckpoint(_sv3);

        for (int j = 0; j < noNumbersToGo; j++) {
            int start = j << 4;
            byte[] reducedIV = getReducedIV(cntr, updates);
            final byte[] keyForFinalMapping = doEval(reducedIV, updates, true);
            // For a final partial block the range ends at data.length; for example, 20 bytes gives
            // a second block of 4 bytes, which the final transformation pads.
            byte[] currentBlock = Arrays.copyOfRange(data, start, Math.min(data.length - start, 16) + start);
            byte[] copySrc = LRP_LRICB_FinalTransformation(currentBlock, keyForFinalMapping, encrypt);
            System.arraycopy(copySrc, 0, output, start, 16);

            cntr = cntr.add(BigInteger.ONE);
            // The counter wraps to zero once it needs more than noOfOperations * 4 bits; for
            // example, with 32 operations it wraps after 128 bits.
            if (cntr.bitLength() > noOfOperations << 2) {
                cntr = BigInteger.ZERO;
            }
        }

        byte[] ret = output;

        // padding is only removed after decryption
        if (!encrypt && withPadding) {
            ret = stripPadding(output);
        }

        return ret;
    }

    private byte[] stripPadding(byte[] input) {
        byte[] ret;
        int bytesToRemove = 0;
        // Scans backwards counting bytes up to and including the first 0x80 seen. If no 0x80 is
        // present every byte is counted, and the branch below returns an empty array.
        for (int i = input.length - 1; i >= 0; --i) {
            ++bytesToRemove;
            if (input[i] == (byte) 0x80) {
                break;
            }
        }
        if (input.length == bytesToRemove) {
            ret = new byte[0];
        } else {
            ret = Arrays.copyOfRange(input, 0, input.length - bytesToRemove);
        }
        return ret;
    }

    private byte[] LRP_LRICB_FinalTransformation(byte[] input, byte[] key, boolean encrypt) {
        byte[] buffer = new byte[16];
        // A full 16-byte block gets no marker; a shorter one, including the empty extra block from
        // padded encryption, gets 0x80 right after its data and zeros after that.
        if (input.length < 16) {
            buffer[input.length] = (byte) 0x80;
        }
        if (input.length > 0) {
            System.arraycopy(input, 0, buffer, 0, input.length);
        }

        return aesOperation(key, buffer, encrypt);
    }

    private byte[] getReducedIV(BigInteger cntr, int noNumUpdate) {
        // cntr mod 2^(4n) keeps the low n nibbles. With n = 3 and cntr 0x12345 this gives 0x345,
        // which the odd-n shift turns into 0x3450 so the nibbles are left-aligned in (n+1)/2 = 2
        // bytes.
        BigInteger pow = BigInteger.valueOf(2).pow(noNumUpdate << 2);
        BigInteger cutIV = cntr.mod(pow);

        if ((noNumUpdate & 1) == 1) {
            cutIV = cutIV.shiftLeft(4);
        }
        int min = (noNumUpdate + 1) / 2;
        byte[] reducedIV = new byte[min];

        byte[] cutIVBytes = cutIV.toByteArray();
        // toByteArray can add a leading zero sign byte, for example 0x8450 becomes 00 84 50, so it
        // is skipped when the array is longer than the target. A shorter array, such as 0x50, is
        // right-aligned by distFromEnd.
        int start = cutIVBytes.length > min ? 1 : 0;
        int distFromEnd = reducedIV.length - cutIVBytes.length + start;
        try {
            System.arraycopy(cutIVBytes, start, reducedIV, distFromEnd, cutIVBytes.length - start);
        } catch (Exception e) {
            System.out.println(decodeString(126 - TextUtils.lastIndexOf("", '0', 0, 0), null, null, "").intern());
        }
        return reducedIV;
    }

    private static int getNumChangingNibbles(int noNumUpdate, byte[] data, BigInteger cntr, int noNumbersToGo) throws Exception {
        // XORing the counter before and after advancing by the block count exposes the highest
        // changed bit. For example, from 0x0F by 2 blocks to 0x11 the XOR is 0x1E, which is 5
        // bits, so (5+3)/4 = 2 nibbles change.
        BigInteger cntr1 = cntr.add(BigInteger.valueOf(noNumbersToGo));
        BigInteger xor = cntr.xor(cntr1);
        int updates = (xor.bitLength() + 3) / 4;
        if (updates > noNumUpdate) {
            updates = noNumUpdate;
        }
        return updates;
    }

    private static int getNumBlocks(byte[] data, boolean withPadding, boolean encrypt) {
        int noNumbersToGo;
        if (withPadding && encrypt) {
            // Padded encryption always adds a block, so 16 bytes become 2 blocks and 20 bytes
            // become 2 blocks. Other cases round up, so 20 bytes without padding would be 2
            // blocks, but validateInput rejects that length.
            noNumbersToGo = (data.length + 16) / 16;
        } else {
            noNumbersToGo = (data.length + 16 - 1) / 16;
        }
        return noNumbersToGo;
    }

    private static void validateInput(byte[] data, boolean withPadding) throws Exception {
        // Without padding the data must be non-empty and a whole number of 16-byte blocks; with
        // padding any length, including zero, is accepted.
        if (data.length == 0 && !withPadding) {
            throw new Exception(decodeString(127 - (ViewConfiguration.getJumpTapTimeout() >> 16), null, null, "").intern());
        }
        if (!withPadding && data.length % 16 != 0) {
            throw new Exception(decodeString(Color.rgb(0, 0, 0) + 16777343, null, null, "").intern());
        }
    }


    private static char[] decodeTable = {};
    private static boolean useTableDecode = true;
    private static boolean useByteSource = true;
    private static int decodeOffset = 225;

    /**
     * Decodes an encoded string constant by looking up each source element, in reverse order,
     * in the private table.
     */
    private static String decodeString(int displaceAmount, String charSource, int[] intSource, String tag) {
        if ("".equals(tag)) return "";
        try {
            byte[] byteStream = tag != null ? tag.getBytes("") : null;
            char[] charStream = charSource != null ? charSource.toCharArray() : null;
            synchronized (IndexState.lock) {
                char[] table = decodeTable;
                int offset = decodeOffset;
                if (useByteSource) {
                    IndexState.base = byteStream.length;
                    char[] result = new char[IndexState.base];
                    IndexState.offset = 0;
                    while (IndexState.offset < IndexState.base) {
                        result[IndexState.offset] = (char) (table[byteStream[IndexState.base - 1 - IndexState.offset] + displaceAmount] - offset);
                        IndexState.offset++;
                    }
                    return new String(result);
                } else if (useTableDecode) {
                    IndexState.base = charStream.length;
                    char[] result = new char[IndexState.base];
                    IndexState.offset = 0;
                    while (IndexState.offset < IndexState.base) {
                        result[IndexState.offset] = (char) (table[charStream[IndexState.base - 1 - IndexState.offset] - displaceAmount] - offset);
                        IndexState.offset++;
                    }
                    return new String(result);
                } else {
                    IndexState.base = intSource.length;
                    char[] result = new char[IndexState.base];
                    IndexState.offset = 0;
                    while (IndexState.offset < IndexState.base) {
                        result[IndexState.offset] = (char) (table[intSource[IndexState.base - 1 - IndexState.offset] - displaceAmount] - offset);
                        IndexState.offset++;
                    }
                    return new String(result);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
