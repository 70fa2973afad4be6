/*
 * Stand-in for an NFC Forum type 2 card (NTAG, MIFARE Ultralight family): not a real card. It holds a
 * UID, the GET_VERSION answer (none on older chips), its pages and, for an Ultralight C, the 3DES key,
 * and answers GET_VERSION, READ and part 1 of the Ultralight C authentication. Anything else gets a
 * NAK, after which the card stays silent until it is selected again, as the chips do.
 */
package com.ralvelor.stubs;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Type2Card extends StubCard {
    private static final byte[] NAK = {0x00};
    private static final byte[] ATQA = {0x44, 0x00};
    private final byte[] version;
    private final byte[] memory;
    private final byte[] key;
    private boolean halted;

    /**
     * @param uid     seven-byte UID
     * @param sak     SAK of the chip (0x00 for the type 2 family)
     * @param version GET_VERSION answer, or null for a chip without the command
     * @param pages   number of 4-byte pages
     * @param key     16-byte 3DES key of an Ultralight C, or null
     */
    public Type2Card(byte[] uid, int sak, byte[] version, int pages, byte[] key) {
        super(uid, sak == 0 ? new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}
                : new int[]{TagTechnology.NFC_A}, sak == 0 ? new Bundle[]{nfcA(sak, ATQA), new Bundle()}
                : new Bundle[]{nfcA(sak, ATQA)});
        this.version = version;
        this.key = key;
        memory = new byte[pages * 4];
        System.arraycopy(uid, 0, memory, 0, 3);
        memory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, memory, 4, 4);
        memory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    }

    /** Writes bytes into the card's memory from the given page on, as personalisation would. */
    public Type2Card personalise(int page, byte[] data) {
        System.arraycopy(data, 0, memory, page * 4, data.length);
        return this;
    }

    @Override
    protected void wake() {
        halted = false;
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (halted) {
            return null;
        }
        byte[] response = null;
        if (command.length == 1 && command[0] == 0x60) {
            response = version;
        } else if (command.length == 2 && command[0] == 0x30 && (command[1] & 0xFF) * 4 < memory.length) {
            response = read(command[1] & 0xFF);
        } else if (command.length == 2 && command[0] == 0x1A && command[1] == 0 && key != null) {
            response = authenticatePart1();
        }
        // WRITE (0xA2) also ends here, so this stub NAKs it and halts, unlike the real chips,
        // which store the page and answer ACK; memory changes only through personalise.
        if (response == null) {
            halted = true;
            return NAK;
        }
        return response.clone();
    }

    /** Four pages from the given one, rolling over to page 0 past the last. */
    private byte[] read(int page) {
        byte[] out = new byte[16];
        for (int i = 0; i < out.length; i++) {
            out[i] = memory[(page * 4 + i) % memory.length];
        }
        return out;
    }

    /** AF followed by RndB enciphered with the card's key (2K3DES, CBC, zero IV). */
    private byte[] authenticatePart1() {
        byte[] rndB = new byte[8];
        new SecureRandom().nextBytes(rndB);
        try {
            byte[] key24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = new byte[9];
            out[0] = (byte) 0xAF;
            System.arraycopy(cipher.doFinal(rndB), 0, out, 1, 8);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
