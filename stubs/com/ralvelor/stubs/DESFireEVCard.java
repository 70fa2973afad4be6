/*
 * Stand-in for a MIFARE DESFire EV1 / EV2 card: not a real card. It is the DESFire family engine
 * (DESFireFamilyCard) with a PICC level holding one AES key (the PICC master key), the GetVersion
 * answer of the public data sheets (vendor 04, type 01, subtype 01, hardware major version 01 for
 * EV1 and 12 for EV2, minor 00, the storage size byte, protocol 05; the software part repeats it,
 * the library reads only the hardware part), native frames (command code then data; answer status
 * then data) beside the engine's ISO-wrapped ones, and the legacy AES authentication (AA) of the
 * DESFire EV1 data sheet, whose CBC IV is the last cipher block of the message before.
 */
package com.ralvelor.stubs;

import java.util.Arrays;

public class DESFireEVCard extends DESFireFamilyCard {
    /** Hardware major versions. */
    public static final int EV1 = 0x01, EV2 = 0x12;
    /** Key number of the last legacy authentication, -1 if none. */
    public int legacyKeyNo = -1;

    /** @param storage the storage size byte: 16 (2 kB), 18 (4 kB) or 1A (8 kB) */
    public DESFireEVCard(byte[] uid, int majorVersion, int storage) {
        this(uid, new byte[]{0x04, 0x01, 0x01, (byte) majorVersion, 0x00, (byte) storage, 0x05});
    }

    protected DESFireEVCard(byte[] uid, byte[] hardware) {
        super(uid, hardware, hardware, new Application(new byte[0], new byte[]{0x3F, 0x00}, 1));
    }

    /** A native frame goes through the engine wrapped; its answer is the status, then the data. */
    @Override
    protected byte[] answer(byte[] apdu) {
        if (apdu.length == 0 || apdu[0] == (byte) 0x90 || apdu[0] == 0x00) {
            return super.answer(apdu);
        }
        byte[] data = Arrays.copyOfRange(apdu, 1, apdu.length);
        byte[] out = super.answer(concat(new byte[]{(byte) 0x90, apdu[0], 0, 0},
                data.length > 0 ? new byte[]{(byte) data.length} : new byte[0], data, new byte[]{0}));
        byte status = out[out.length - 2] == (byte) 0x91 ? out[out.length - 1] : LENGTH_ERROR;
        return concat(new byte[]{status}, Arrays.copyOf(out, out.length - 2));
    }

    @Override
    protected byte[] command(int ins, byte[] data) {
        // SelectApplication (5A) gets 1C here; a DESFire EV1 or EV2 carries it out.
        if (ins == 0xAA) {
            return authenticateLegacy(data);
        }
        return super.command(ins, data);
    }

    /** AuthenticateAES: key number; part 2 E(K, RndA || RndB <<< 8); the answer E(K, RndA <<< 8). */
    private byte[] authenticateLegacy(byte[] data) {
        if (data.length != 1) {
            throw refuse(LENGTH_ERROR);
        }
        int keyNo = data[0];
        byte[] key = key(keyNo).value;
        session = null;
        legacyKeyNo = -1;
        byte[] rndB = challenge(key);
        byte[] encRndB = cbc(key, new byte[16], rndB, true);
        nextFrame = part2 -> {
            if (part2.length != 32) {
                throw refuse(LENGTH_ERROR);
            }
            byte[] plain = cbc(key, encRndB, part2, false);
            if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(rndB))) {
                throw refuse(AUTHENTICATION_ERROR);
            }
            // Unlike the card, AA opens no session here, so later commands that need a key get AE.
            legacyKeyNo = keyNo;
            return cbc(key, Arrays.copyOfRange(part2, 16, 32), rotate(Arrays.copyOf(plain, 16)), true);
        };
        return encRndB;
    }

    /** The card's challenge RndB. */
    protected byte[] challenge(byte[] key) {
        return random(16);
    }
}
