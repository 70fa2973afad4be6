/*
 * Runs a table-driven Feistel cipher over one block held as two ints and writes the two result
 * halves into an output array.
 */
package com.ralvelor.nfclib.tables;

public class BlockCipherCore
{
    public BlockCipherCore() {
    }

    private static void reverse(final int[] array) {
        for (int i = 0; i < array.length / 2; ++i) {
            final int n = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = n;
        }
    }

    // Feistel rounds over one block using four lookup tables; when b is false the subkeys are used in reverse order.
    public static void processBlock(final int n, final int n2, final boolean b, final int n3, final int[] array, final int[][] array2, final int[] array3) {
        int n4 = n;
        int n5 = n2;
        // For decryption the subkey array is reversed in place and restored at the end, so the
        // caller sees it unchanged. This mirrors the schedule exactly when its length is n3 + 2.
        if (!b) {
            reverse(array);
        }
        for (int i = 0; i < n3; ++i) {
            final int n6 = n4 ^ array[i];
            // The round function is ((T0[a] + T1[b]) ^ T2[c]) + T3[d] over the four bytes of n6.
            // The unsigned shift keeps the top index within 0 to 255.
            final int n7 = n5 ^ (array2[0][n6 >>> 24] + array2[1][n6 >>> 16 & 0xFF] ^ array2[2][n6 >>> 8 & 0xFF]) + array2[3][n6 & 0xFF];
            n4 = n7;
            n5 = n6;
        }
        // The last two subkeys are XORed into the halves, and array3 receives them swapped.
        final int n8 = n4 ^ array[array.length - 2];
        final int n9 = n5 ^ array[array.length - 1];
        if (!b) {
            reverse(array);
        }
        array3[0] = n9;
        array3[1] = n8;
    }
}
