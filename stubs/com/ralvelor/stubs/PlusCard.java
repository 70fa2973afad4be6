/*
 * Stand-in for a MIFARE Plus 2K card (S/X, EV1 or EV2), 7-byte UID: not a real card. It holds its
 * security level, GetVersion data (none on S/X), 32 sectors of 4 blocks, the AES keys by key
 * number (16 zero bytes until set) and the level of each sector. In SL0 and SL3 the tag is ISO-DEP
 * (SAK 20), in SL1 MIFARE Classic (SAK 08). It answers the native commands the library sends:
 * GetVersion (60, AF), AES authentication part 1 (70 first, 76 following, 7A sector switch) and
 * part 2 (72), WritePerso (A8: 0C length error in SL0 unless 19 bytes long, 0B in the other
 * levels); in SL1 also RATS (E0, EV1/EV2: its ATS) and the MIFARE Classic commands as Android's
 * MifareClassic sends them (the reader's controller does the Crypto-1 part, the card checks the
 * key sent with 60/61), for sectors not switched to SL3. A failed authentication answers 06; any
 * other command 0B at ISO-DEP level, silence in SL1. A field reset (connect) forgets all
 * authentication. Sector trailers are those of a new card (keys FF..FF); access bits are not
 * enforced.
 */
package com.ralvelor.stubs;

import static com.ralvelor.stubs.DESFireFamilyCard.cbc;
import static com.ralvelor.stubs.DESFireFamilyCard.concat;
import static com.ralvelor.stubs.DESFireFamilyCard.random;
import static com.ralvelor.stubs.DESFireFamilyCard.rotate;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlusCard extends StubCard {
    public static final byte[] EV1_VERSION = version(0x11);
    public static final byte[] EV2_VERSION = version(0x22);
    private static final int SECTORS = 32;
    /** ATS: TL, T0 (TA, TB, TC follow; FSCI 5), TA, TB, TC; no historical bytes. */
    public static final byte[] ATS = {0x05, 0x75, 0x77, (byte) 0x81, 0x02};
    private static final int MIXED = 13;
    private static final byte OK = (byte) 0x90;
    private static final byte AUTHENTICATION_ERROR = 0x06;
    private static final byte NOT_ALLOWED = 0x0B;
    private static final byte LENGTH_ERROR = 0x0C;

    private final byte[] version;
    private final byte[][] blocks = new byte[SECTORS * 4][16];
    private final int[] sectorLevels = new int[SECTORS];
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private int level;
    private int versionPart;
    private int classicSector = -1;
    private byte[] valueBuffer;
    private byte[] authKey;
    private byte[] rndB;
    private int authKeyNo;
    private byte[] sectorSwitch;
    private boolean authFirst;
    private boolean authenticated;

    /**
     * @param uid     seven-byte UID
     * @param level   security level: 0, 1 or 3
     * @param version GetVersion data (EV1_VERSION, EV2_VERSION) or null for a MIFARE Plus S/X
     */
    public PlusCard(byte[] uid, int level, byte[] version) {
        super(uid, level == 1 ? new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}
                        : new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA(level == 1 ? 0x08 : 0x20, new byte[]{0x44, 0x00}), level == 1 ? new Bundle() : IsoDepCard.isoDep(new byte[0])});
        this.level = level;
        this.version = version;
        Arrays.fill(sectorLevels, level);
        System.arraycopy(uid, 0, blocks[0], 0, 7);
        for (int sector = 0; sector < SECTORS; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
        }
    }

    /** GetVersion data of a 2K card: hardware, software (type 02, the given major version), production. */
    private static byte[] version(int major) {
        byte[] data = new byte[28];
        byte[] part = {0x04, 0x02, 0x01, (byte) major, 0x00, 0x16, 0x05};
        System.arraycopy(part, 0, data, 0, 7);
        System.arraycopy(part, 0, data, 7, 7);
        data[10] = 0x01;
        return data;
    }

    /** Sets the AES key with the given key number, as personalisation would. */
    public PlusCard key(int keyNo, byte[] key) {
        keys.put(keyNo, key.clone());
        return this;
    }

    public int securityLevel() {
        return level;
    }

    @Override
    protected void wake() {
        classicSector = -1;
        versionPart = 0;
        valueBuffer = null;
        authKey = null;
        authenticated = false;
    }

    @Override
    protected byte[] answer(byte[] c) {
        if (c.length == 0) {
            return null;
        }
        int command = c[0] & 0xFF;
        if (command != 0xAF) {
            versionPart = 0;
        }
        if (command != 0x72) {
            authKey = null;
        }
        if (command == 0x60 && c.length == 1 && version != null) {
            versionPart = 1;
            return status((byte) 0xAF, Arrays.copyOfRange(version, 0, 7));
        }
        if (command == 0xAF && versionPart > 0) {
            versionPart++;
            return versionPart == 2 ? status((byte) 0xAF, Arrays.copyOfRange(version, 7, 14))
                    : status(OK, Arrays.copyOfRange(version, 14, 28));
        }
        if ((command == 0x70 && c.length >= 4 || command == 0x76 && c.length == 3 && authenticated)
                && level != 0 && keyAllowed(keyNo(c, 1))) {
            return authenticatePart1(keyNo(c, 1), keys.getOrDefault(keyNo(c, 1), new byte[16]), command == 0x70);
        }
        if (command == 0x7A && c.length >= 4 && c.length == 4 + 2 * c[3] && level == 1 && version != null) {
            return sectorSwitchPart1(c);
        }
        if (command == 0xE0 && c.length == 2 && level == 1 && version != null) {
            return ATS.clone();
        }
        if (command == 0x72 && c.length == 33 && authKey != null) {
            return authenticatePart2(Arrays.copyOfRange(c, 1, 33));
        }
        if (level == 1) {
            return classic(c);
        }
        if (command == 0xA8 && level == 0) {
            return new byte[]{c.length == 19 ? OK : LENGTH_ERROR};
        }
        return new byte[]{command >= 0x70 && command <= 0x7A ? AUTHENTICATION_ERROR : NOT_ALLOWED};
    }

    private static int keyNo(byte[] c, int offset) {
        return (c[offset] & 0xFF) | (c[offset + 1] & 0xFF) << 8;
    }

    /** SL3: sector keys and card keys; SL1: switch and SL1 keys, and the keys of switched sectors. */
    private boolean keyAllowed(int keyNo) {
        if (keyNo >= 0x4000 && keyNo < 0x4000 + 2 * SECTORS) {
            return sectorLevels[(keyNo - 0x4000) / 2] != 1;
        }
        return keyNo >= 0x9000 && keyNo <= 0x9004 && (level == 3 || keyNo >= 0x9003);
    }

    private byte[] authenticatePart1(int keyNo, byte[] key, boolean first) {
        authKeyNo = keyNo;
        authKey = key;
        authFirst = first;
        rndB = random(16);
        return status(OK, cbc(key, new byte[16], rndB, true));
    }

    /** 7A: the key is the sector switch key XOR the AES key B of each listed sector. */
    private byte[] sectorSwitchPart1(byte[] c) {
        int switchKeyNo = keyNo(c, 1);
        if (switchKeyNo != 0x9006 && switchKeyNo != 0x9007) {
            return new byte[]{AUTHENTICATION_ERROR};
        }
        byte[] key = keys.getOrDefault(switchKeyNo, new byte[16]).clone();
        for (int i = 4; i < c.length; i += 2) {
            byte[] keyB = keys.getOrDefault(keyNo(c, i), new byte[16]);
            for (int j = 0; j < 16; j++) {
                key[j] ^= keyB[j];
            }
        }
        byte[] answer = authenticatePart1(switchKeyNo, key, true);
        sectorSwitch = Arrays.copyOfRange(c, 4, c.length);
        return answer;
    }

    private byte[] authenticatePart2(byte[] token) {
        byte[] key = authKey;
        authKey = null;
        byte[] plain = cbc(key, new byte[16], token, false);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(rndB))) {
            authenticated = false;
            return new byte[]{AUTHENTICATION_ERROR};
        }
        authenticated = true;
        if (authKeyNo == 0x9003) {
            level = 3;
            Arrays.fill(sectorLevels, 3);
        } else if (authKeyNo == 0x9006 || authKeyNo == 0x9007) {
            for (int i = 0; i < sectorSwitch.length; i += 2) {
                sectorLevels[(keyNo(sectorSwitch, i) - 0x4001) / 2] = authKeyNo == 0x9006 ? 3 : MIXED;
            }
        }
        byte[] rndA = rotate(Arrays.copyOfRange(plain, 0, 16));
        if (!authFirst) {
            return status(OK, cbc(key, new byte[16], rndA, true));
        }
        // The transaction identifier and both capability fields stay zero here, whereas a real
        // card sends a random transaction identifier.
        byte[] answer = new byte[32];
        System.arraycopy(rndA, 0, answer, 4, 16);
        return status(OK, cbc(key, new byte[16], answer, true));
    }

    /** MIFARE Classic commands; success without data is an empty answer, a NAK is silence. */
    private byte[] classic(byte[] c) {
        int command = c[0] & 0xFF;
        int block = c.length > 1 ? c[1] & 0xFF : -1;
        if ((command == 0x60 || command == 0x61) && c.length == 12 && block < blocks.length) {
            int sector = block / 4;
            byte[] trailer = blocks[sector * 4 + 3];
            byte[] key = Arrays.copyOfRange(trailer, command == 0x60 ? 0 : 10, command == 0x60 ? 6 : 16);
            boolean ok = sectorLevels[sector] != 3 && Arrays.equals(Arrays.copyOfRange(c, 2, 6), Arrays.copyOfRange(uid(), 3, 7))
                    && Arrays.equals(Arrays.copyOfRange(c, 6, 12), key);
            classicSector = ok ? sector : -1;
            return ok ? new byte[0] : null;
        }
        if (block < 0 || block >= blocks.length || block / 4 != classicSector) {
            return null;
        }
        switch (command) {
            case 0x30:
                return c.length == 2 ? blocks[block].clone() : null;
            case 0xA0:
                if (c.length != 18) {
                    return null;
                }
                blocks[block] = Arrays.copyOfRange(c, 2, 18);
                return new byte[0];
            case 0xC0:
            case 0xC1:
                if (c.length != 6 || !isValue(blocks[block])) {
                    return null;
                }
                int delta = ByteBuffer.wrap(c, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                valueBuffer = value(blocks[block], value(blocks[block]) + (command == 0xC1 ? delta : -delta));
                return new byte[0];
            case 0xC2:
                if (c.length != 2 || !isValue(blocks[block])) {
                    return null;
                }
                valueBuffer = blocks[block].clone();
                return new byte[0];
            case 0xB0:
                if (c.length != 2 || valueBuffer == null) {
                    return null;
                }
                blocks[block] = valueBuffer.clone();
                return new byte[0];
            default:
                return null;
        }
    }

    /** Value block: value, its complement, value (LSB first), then address, complement, address, complement. */
    private static boolean isValue(byte[] b) {
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return false;
            }
        }
        return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
    }

    private static int value(byte[] b) {
        return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] value(byte[] block, int value) {
        byte[] out = block.clone();
        ByteBuffer buffer = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, value).putInt(4, ~value).putInt(8, value);
        return out;
    }

    private static byte[] status(byte status, byte[] data) {
        return concat(new byte[]{status}, data);
    }
}
