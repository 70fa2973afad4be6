/*
 * Drives MIFARE Plus detection and the library's SL0, SL1 and EV1 objects against the PlusCard
 * stub under Robolectric. Each test builds a stub with a UID, a security level, an optional
 * version answer and AES keys filed under key numbers. NfcLib then detects the stub through its
 * Tag. The test then gets its object from PlusFactory with the modules of that same NfcLib, so
 * detection always comes first.
 */
package com.ralvelor.nfclib.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NfcLib;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.stubs.PlusCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlusTest {
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * Six bytes of FF; the SL1 sector authentications pass this key and the stub accepts it.
     */
    private static final byte[] TRANSPORT_KEY = {-1, -1, -1, -1, -1, -1};
    private static final byte[] AES_KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * JUnit builds a new test instance for each test method, so this NfcLib's detection state is
     * shared only within one test.
     */
    private final NfcLib lib = new NfcLib();

    private static IKeyData key(byte[] bytes) {
        // Turns raw bytes into the library's key data through its AES crypto in ECB mode, the form
        // the EV1 calls take.
        return new CustomModules().getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getKeyInfo(bytes);
    }

    /**
     * Clones AES_KEY so the constant stays unchanged, then sets byte 0 to n; aesKey(2) and
     * aesKey(3) therefore differ and can be filed under separate stub key numbers.
     */
    private static byte[] aesKey(int n) {
        byte[] key = AES_KEY.clone();
        key[0] = (byte) n;
        return key;
    }

    private CardType detect(PlusCard card) {
        return lib.getCardType(card.tag());
    }

    /** Detects the SL1 card, then hands out its EV1 object over the tag's MifareClassic. */
    private IPlusEV1SL1 ev1(PlusCard card) {
        Tag tag = card.tag();
        lib.getCardType(tag);
        return PlusFactory.getInstance().getPlusEV1SL1(lib.getCustomModules(), MifareClassic.get(tag));
    }

    /** Detects the SL1 card, then hands out its SL1 object over the tag's MifareClassic. */
    private IPlusSL1 sl1(PlusCard card) {
        Tag tag = card.tag();
        lib.getCardType(tag);
        return PlusFactory.getInstance().getPlusSL1(lib.getCustomModules(), MifareClassic.get(tag));
    }

    /**
     * Value block layout: value least significant byte first in bytes 0-3, inverted in 4-7,
     * repeated in 8-11, address in 12 and 14, inverted in 13 and 15; e.g. 100 at address 5 gives
     * 64 00 00 00 9B FF FF FF 64 00 00 00 05 FA 05 FA.
     */
    private static byte[] valueBlock(int value, int address) {
        byte[] block = new byte[16];
        for (int i = 0; i < 4; i++) {
            block[i] = block[i + 8] = (byte) (value >> 8 * i);
            block[i + 4] = (byte) ~block[i];
        }
        block[12] = block[14] = (byte) address;
        block[13] = block[15] = (byte) ~address;
        return block;
    }

    @Test
    public void detectsGenerationAndSecurityLevel() {
        assertEquals(CardType.PlusEV1SL0, detect(new PlusCard(UID, 0, PlusCard.EV1_VERSION)));
        assertEquals(CardType.PlusEV1SL3, detect(new PlusCard(UID, 3, PlusCard.EV1_VERSION)));
        assertEquals(CardType.PlusEV2SL0, detect(new PlusCard(UID, 0, PlusCard.EV2_VERSION)));
        assertEquals(CardType.PlusEV2SL3, detect(new PlusCard(UID, 3, PlusCard.EV2_VERSION)));
        // With no version answer, only the security level is detected and no EV generation is
        // named.
        assertEquals(CardType.PlusSL3, detect(new PlusCard(UID, 3, null)));
    }

    @Test
    public void sl0CardDetailsComeFromTheTag() {
        detect(new PlusCard(UID, 0, PlusCard.EV1_VERSION));
        // getPlusSL0 receives no tag, so the details below come from the detect() call just before
        // on the same lib.
        IPlusSL0 card = PlusFactory.getInstance().getPlusSL0(lib.getCustomModules());
        IPlus.CardDetails details = card.getCardDetails();
        assertArrayEquals(UID, details.uid);
        assertArrayEquals(new byte[]{0x44, 0x00}, details.atqa);
        assertEquals(0x20, details.sak);
        assertArrayEquals(new byte[0], details.historicalBytes);
        assertEquals(2048, details.totalMemory);
        assertEquals(4, details.vendorID);
        assertNotNull(details.securityLevel);
        assertEquals(IPlus.SecurityLevel.SL0, ((PlusCardBase) card).cardSecurityLevel);
    }

    @Test
    public void sl1BlocksAndValues() {
        IPlusSL1 card = sl1(new PlusCard(UID, 1, null));
        byte[] data = Arrays.copyOf(AES_KEY, 16);
        // Sector 1 holds blocks 4 to 7, so this one authentication covers blocks 4, 5 and 6 below.
        card.authenticateSectorWithKeyA(1, TRANSPORT_KEY);
        card.writeBlock(4, data);
        assertArrayEquals(data, card.readBlock(4));

        card.writeBlock(5, valueBlock(100, 5));
        // 100 + 20 goes into the transfer buffer, and transfer stores 120 in block 5. Restore then
        // loads all of block 5, address bytes included, so block 6 also ends up with address 5.
        card.increment(5, 20);
        card.transfer(5);
        card.restore(5);
        card.transfer(6);
        assertArrayEquals(valueBlock(120, 5), card.readBlock(5));
        assertArrayEquals(valueBlock(120, 5), card.readBlock(6));
        assertEquals(CardType.PlusSL1, card.getType());
    }

    @Test
    public void sl1RefusesWrongKeysAndUnauthenticatedReads() {
        IPlusSL1 card = sl1(new PlusCard(UID, 1, null));
        assertThrows(PICCException.class, () -> card.authenticateSectorWithKeyB(1, new byte[6]));
        // After the refused key B authentication, no sector is open, so the read fails.
        assertThrows(NxpNfcLibException.class, () -> card.readBlock(4));
        assertThrows(UsageException.class, () -> card.doOriginalityCheck(null));
    }

    @Test
    public void ev1SwitchesASectorToSl3AndAuthenticatesOnItWithAes() {
        // The stub holds aesKey(n) under each key number whose last digit is n.
        PlusCard card = new PlusCard(UID, 1, PlusCard.EV1_VERSION).key(0x9006, aesKey(6))
                .key(0x4002, aesKey(2)).key(0x4003, aesKey(3));
        IPlusEV1SL1 ev1 = ev1(card);
        ev1.authenticateSectorWithKeyA(1, TRANSPORT_KEY);

        ev1.sectorSwitchToSL3(key(aesKey(6)), 1, key(aesKey(3)));
        // Once sector 1 is switched, it refuses the transport key.
        assertThrows(PICCException.class, () -> ev1.authenticateSectorWithKeyA(1, TRANSPORT_KEY));
        CardReaderDelegate sl3 = (CardReaderDelegate) ev1.getSL3SectorHelper();
        sl3.authenticate(true, key(aesKey(2)), 0x4002, new byte[0]);
        // The key number that accepts aesKey(2) refuses aesKey(3).
        assertThrows(PICCException.class, () -> sl3.authenticate(true, key(aesKey(3)), 0x4002, new byte[0]));
        // Sector 2 still takes the transport key, so the switch changed only sector 1.
        ev1.authenticateSectorWithKeyA(2, TRANSPORT_KEY);
    }

    @Test
    public void ev1VersionOriginalityKeyAndCardSwitch() {
        PlusCard card = new PlusCard(UID, 1, PlusCard.EV1_VERSION).key(0x9004, aesKey(4)).key(0x9003, aesKey(3));
        IPlusEV1SL1 ev1 = ev1(card);
        assertArrayEquals(PlusCard.EV1_VERSION, ev1.getVersion());
        assertArrayEquals(PlusCard.ATS, ev1.activateLayer4());
        assertTrue(ev1.doOriginalityCheck(key(aesKey(4))));
        // The stub's originality check accepts only the key it holds, aesKey(4), and refuses any
        // other.
        assertThrows(PICCException.class, () -> ev1.doOriginalityCheck(key(aesKey(3))));
        assertThrows(UsageException.class, () -> ev1.doOriginalityCheck(null));
        ev1.switchToSL3(key(aesKey(3)));
        // The switch is seen on the stub itself, whose security level is now 3.
        assertEquals(3, card.securityLevel());
    }
}
