/*
 * Stand-in card's side of LRP (the Leakage Resilient Primitive of NXP's AN12304, as the DESFire
 * Light and NTAG 424 DNA data sheets use it): not a real card. The primitive (secret plaintexts,
 * updated keys, evaluation), LRP-CMAC and LRICB are written here with javax.crypto, block by block;
 * the session replaces the engine's MAC and full-mode cipher with them, and authenticate() does the
 * card's side of AuthenticateLRPFirst (71) and AuthenticateLRPNonFirst (77).
 */
package com.ralvelor.stubs;

import java.util.Arrays;

final class LrpSession extends DESFireFamilyCard.Session {
    private final byte[][] plaintexts;
    private final byte[] encryptionKey;
    private int encryptionCounter;

    /** @param master SesAuthMasterKey; its updated key 0 MACs, its updated key 1 enciphers */
    private LrpSession(int keyNo, byte[] ti, int counter, byte[] master, int encryptionCounter) {
        super(keyNo, ti, counter, master, master);
        plaintexts = plaintexts(master);
        encryptionKey = updatedKey(master, 1);
        this.encryptionCounter = encryptionCounter;
    }

    private static byte[] block(int value) {
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) value);
        return block;
    }

    private static byte[] encipher(byte[] key, byte[] block) {
        return DESFireFamilyCard.aes(key, block);
    }

    /** The 16 secret plaintexts: from h = E(k, 55..), P_i = E(h, AA..) and h = E(h, 55..). */
    static byte[][] plaintexts(byte[] key) {
        byte[][] p = new byte[16][];
        byte[] h = encipher(key, block(0x55));
        for (int i = 0; i < 16; i++) {
            p[i] = encipher(h, block(0xAA));
            h = encipher(h, block(0x55));
        }
        return p;
    }

    /** Updated key i: from h = E(k, AA..), UK_i = E(h, AA..) and h = E(h, 55..). */
    static byte[] updatedKey(byte[] key, int index) {
        byte[] h = encipher(key, block(0xAA));
        for (int i = 0; i < index; i++) {
            h = encipher(h, block(0x55));
        }
        return encipher(h, block(0xAA));
    }

    /** EvalLRP with final step over all nibbles of x, most significant first. */
    static byte[] eval(byte[][] p, byte[] updatedKey, byte[] x) {
        byte[] y = updatedKey;
        for (int i = 0; i < 2 * x.length; i++) {
            y = encipher(y, p[(i % 2 == 0 ? x[i / 2] >> 4 : x[i / 2]) & 0x0F]);
        }
        return encipher(y, new byte[16]);
    }

    /** LRP-CMAC: CMAC whose block cipher is the evaluation under updated key 0 of the key. */
    static byte[] cmac(byte[] key, byte[] message) {
        byte[][] p = plaintexts(key);
        byte[] updatedKey = updatedKey(key, 0);
        return DESFireFamilyCard.cmac(x -> eval(p, updatedKey, x), message);
    }

    @Override
    protected byte[] mac(byte[] message) {
        return DESFireFamilyCard.truncated(cmac(macKey, message));
    }

    /** LRICB: block i goes under EvalLRP(UK1, EncCtr); the counter (4 bytes) runs on over commands and answers. */
    @Override
    protected byte[] cipher(byte[] data, boolean command, boolean encrypt) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            byte[] counter = {(byte) (encryptionCounter >> 24), (byte) (encryptionCounter >> 16),
                    (byte) (encryptionCounter >> 8), (byte) encryptionCounter};
            encryptionCounter++;
            byte[] key = eval(plaintexts, encryptionKey, counter);
            System.arraycopy(DESFireFamilyCard.cbc(key, new byte[16], Arrays.copyOfRange(data, i, i + 16), encrypt),
                    0, out, i, 16);
        }
        return out;
    }

    /**
     * Part 1 (71: key number, capability length, PCDcap2 with 02 in its first byte; 77: key number)
     * answers 01 || RndB; part 2 must hold RndA || MAC_LRP(SesAuthMACKey, RndA || RndB). First answers
     * E_LRP(TI || PDcap2 || PCDcap2) with counter 0 and MAC_LRP(RndB || RndA || that), NonFirst
     * MAC_LRP(RndB || RndA) and keeps TI and CmdCtr.
     */
    static byte[] authenticate(DESFireFamilyCard card, int ins, byte[] data) {
        boolean first = ins == 0x71;
        if (first ? data.length < 3 || data.length != 2 + data[1] : data.length != 1) {
            throw DESFireFamilyCard.refuse(DESFireFamilyCard.LENGTH_ERROR);
        }
        if (first && (data[2] & 0x02) == 0 || !first && card.session == null) {
            throw DESFireFamilyCard.refuse(DESFireFamilyCard.PERMISSION_DENIED);
        }
        DESFireFamilyCard.Session previous = card.session;
        int keyNo = data[0];
        byte[] key = card.key(keyNo).value;
        card.session = null;
        byte[] rndB = DESFireFamilyCard.random(16);
        card.nextFrame = part2 -> {
            if (part2.length != 32) {
                throw DESFireFamilyCard.refuse(DESFireFamilyCard.LENGTH_ERROR);
            }
            byte[] rndA = Arrays.copyOf(part2, 16);
            byte[] vector = DESFireFamilyCard.sessionVector(0, 0, rndA, rndB);
            byte[] master = cmac(key, DESFireFamilyCard.concat(Arrays.copyOfRange(vector, 2, 32), new byte[]{(byte) 0x96, 0x69}));
            if (!Arrays.equals(cmac(master, DESFireFamilyCard.concat(rndA, rndB)), Arrays.copyOfRange(part2, 16, 32))) {
                throw DESFireFamilyCard.refuse(DESFireFamilyCard.AUTHENTICATION_ERROR);
            }
            byte[] ti = first ? DESFireFamilyCard.random(4) : previous.ti;
            LrpSession session = new LrpSession(keyNo, ti, first ? 0 : previous.counter, master, 0);
            byte[] piccData = first ? session.cipher(DESFireFamilyCard.concat(ti, new byte[6],
                    Arrays.copyOf(Arrays.copyOfRange(data, 2, data.length), 6)), false, true) : new byte[0];
            card.session = session;
            return DESFireFamilyCard.concat(piccData, cmac(master, DESFireFamilyCard.concat(rndB, rndA, piccData)));
        };
        return DESFireFamilyCard.concat(new byte[]{1}, rndB);
    }
}
