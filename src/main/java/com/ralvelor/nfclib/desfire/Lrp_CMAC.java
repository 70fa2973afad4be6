/*
 * Computes a CMAC-style tag on top of Lrp_Eval, using doEval with argument 0x20 as the block
 * cipher. doMac chains every 16-byte block except the last through doEval, then derives two
 * subkeys by doubling, and uses them to mask the final block: L1 for a complete block, L2 for a
 * padded or empty one. The result is one more doEval of the masked block.
 */
package com.ralvelor.nfclib.desfire;

class Lrp_CMAC  extends Lrp_Eval {
    public Lrp_CMAC(byte userKey[], int updatedKeyCount)
    {
        super(userKey);
        generateSecretPlaintexts(updatedKeyCount);

    }

    public byte[] doMac(byte[] data)
    {
        byte[] y = new byte[16];

        int last = 0;
        // Stops while 16 or fewer bytes remain, leaving the final block at offset last. For 40
        // bytes, the blocks at 0 and 16 are chained and last becomes 32; for 32 bytes, only the
        // block at 0 is chained and a full block remains.
        for (last = 0; data.length - last > 16; last += 16)
        {
            for (int i = 0; i < 16; i++)
            {
                y[i] ^= data[last + i]; //first y is zero
            }
            y = doEval(y, 0x20, true);
        }

        // final load mac keys
        byte[] l = new byte[16]; // L = E(K, 0b)
        // The zero block is evaluated once, and this result is the starting point for both
        // subkeys.
        l = doEval(l, 0x20, true);

        byte[] l1 = timesX(l); //L1
        byte[] l2 = timesX(l1); //L2
        byte[] m = null;

        if (data.length == 0)
        {
            // With no input y is still all zero, so m is L2 with 0x80 set in its first byte.
            m = xor(y, l2);
            m[0] ^= 0x80;
        }
        else if (data.length % 16 == 0)
        {
            byte[] z = new byte[16];
            System.arraycopy(data, last, z, 0, 16);
            m = xor(l1, xor(z, y));
        }
        else
        {
            byte[] padded = new byte[16];
            byte[] e = xor(l2, y);
            // For 40 bytes this is 8: bytes 32 to 39 are copied, and 0x80 marks index 8 of the
            // zero-filled block.
            int padBytes = data.length % 16;
            System.arraycopy(data, last, padded, 0, padBytes);
            m = xor(padded, e);
            m[padBytes] ^= 0x80;
        }
        return doEval(m, 0x20, true);
    }

    /**
     * The output length follows a, so b must be at least as long as a.
     */
    private byte[] xor(byte[] a, byte[] b)
    {
        byte[] y = new byte[a.length];
        for (int i = 0; i < a.length; i++)
        {
            y[i] = (byte) (a[i] ^ b[i]);
        }
        return y;
    }

    /**
     * Doubles the block as a value in GF(2^128): shift left by one bit, and if a bit falls off the
     * top, fold it back by XORing 0x87 into the last byte.
     */
    private byte[] timesX(byte[] l)
    {
        byte[] l1 = new byte[l.length];
        int carry = shiftLeft(l, l1);
        if (carry == 1)
        {
            l1[l.length - 1] ^= 0x87;
        }
        return l1;
    }

    /**
     * Walks from the last byte to the first, so each byte takes in the high bit of the byte after
     * it. The return value is the bit shifted out of source[0].
     */
    private static int shiftLeft(byte[] source, byte[] shifted)
    {


        int i = source.length;
        int bit = 0;
        int bit2 = 0;
        while (--i >= 0)
        {
            bit = source[i];
            shifted[i] = (byte) (bit << 1 | bit2);
            // A negative byte sign-extends, but masking with 0x01 still yields exactly its top
            // bit.
            bit2 = (bit >> 7) & 0x01;
        }
        return bit2;
    }

}
