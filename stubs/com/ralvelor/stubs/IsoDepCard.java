/*
 * Stand-in for an ISO-DEP (ISO/IEC 14443-4) card with one application: not a real card. It holds a
 * UID, the application's AID and its AES key, and does its side of the library's ISO select and
 * external authentication. Its answer to a SELECT of the AID is 36 bytes + 90 00: four bytes of its
 * own (zeros), RND_PICC (16), then (RND_PCD XOR RND_PICC) enciphered with AES-ECB under its key (16).
 * EXTERNAL AUTHENTICATE must carry bytes 1, 3, .., 15 of the CBC-MAC (zero IV, zero padding) of
 * RND_PICC || RND_PCD under the key: 90 00, else 63 00 (69 85 without a select). An unknown AID gets
 * 6A 82, any other command 6D 00. A field reset (connect) forgets the select.
 */
package com.ralvelor.stubs;

import static com.ralvelor.stubs.DESFireFamilyCard.aes;
import static com.ralvelor.stubs.DESFireFamilyCard.cbc;
import static com.ralvelor.stubs.DESFireFamilyCard.random;

import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class IsoDepCard extends StubCard {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private final byte[] aid;
    private final byte[] key;
    private byte[] session;

    /**
     * @param uid seven-byte UID
     * @param aid AID of the card's application
     * @param key 16-byte AES key of the application
     */
    public IsoDepCard(byte[] uid, byte[] aid, byte[] key) {
        super(uid, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[]{nfcA(0x20, new byte[]{0x44, 0x03}), isoDep(new byte[]{(byte) 0x80})});
        this.aid = aid.clone();
        this.key = key.clone();
    }

    /** The IsoDep extras with the given historical bytes. */
    static Bundle isoDep(byte[] historicalBytes) {
        Bundle extras = new Bundle();
        extras.putByteArray(IsoDep.EXTRA_HIST_BYTES, historicalBytes);
        extras.putByteArray(IsoDep.EXTRA_HI_LAYER_RESP, new byte[0]);
        return extras;
    }

    @Override
    protected void wake() {
        session = null;
    }

    @Override
    protected byte[] answer(byte[] c) {
        if (c.length >= 5 && c[0] == 0 && c[1] == (byte) 0xA4 && c[2] == 4 && c[3] == 0) {
            return Arrays.equals(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)), aid) ? select() : sw(0x6A, 0x82);
        }
        if (c.length == 13 && c[0] == 0 && c[1] == (byte) 0x82 && c[2] == 0 && c[3] == 0 && c[4] == 8) {
            if (session == null) {
                return sw(0x69, 0x85);
            }
            byte[] mac = cbcMac(session);
            session = null;
            for (int i = 0; i < 8; i++) {
                if (c[5 + i] != mac[2 * i + 1]) {
                    return sw(0x63, 0x00);
                }
            }
            return OK.clone();
        }
        return sw(0x6D, 0x00);
    }

    private byte[] select() {
        byte[] rndPicc = random(16);
        byte[] rndPcd = random(16);
        byte[] mixed = new byte[16];
        for (int i = 0; i < 16; i++) {
            mixed[i] = (byte) (rndPcd[i] ^ rndPicc[i]);
        }
        session = new byte[32];
        System.arraycopy(rndPicc, 0, session, 0, 16);
        System.arraycopy(rndPcd, 0, session, 16, 16);
        byte[] out = new byte[38];
        System.arraycopy(rndPicc, 0, out, 4, 16);
        System.arraycopy(aes(key, mixed), 0, out, 20, 16);
        System.arraycopy(OK, 0, out, 36, 2);
        return out;
    }

    /** CBC-MAC with a zero IV over the data padded with zeros to whole blocks. */
    private byte[] cbcMac(byte[] data) {
        byte[] chain = cbc(key, new byte[16], Arrays.copyOf(data, (data.length + 15) / 16 * 16), true);
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length);
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }
}
