/*
 * Tests DESFireEV1, DESFireEV2 and the predictable-challenge variant against stub cards. It also
 * provides fixtures that the other DESFire tests import statically: a UID, a PICC key, an AES key
 * wrapper and a way to get the library's modules for a stub card. The tests cover GetVersion in
 * the native and ISO command sets, AES, EV2 and predictable-challenge authentication, and the DES
 * authentications that fail with SecurityException. They also check how MIFAREPrimeAPDU places Lc,
 * the data and Le.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.NfcLib;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.stubs.DESFireEVCard;
import com.ralvelor.stubs.DESFirePredictableChallengeCard;
import com.ralvelor.stubs.StubCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DESFireEVTest {
    static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final byte[] PICC_KEY = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6};

    static IKeyData key(byte[] bytes) {
        // Wraps raw bytes as AES key data through a CBC AES cryptogram. Each caller in these tests
        // gets a new CustomModules.
        return new CustomModules().getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC).getKeyInfo(bytes);
    }

    /** The card's modules as the library's start builds them (its DESFire detection is refused: no licence). */
    public static CustomModules modules(StubCard card) {
        NfcLib lib = new NfcLib();
        // assertThrows also fails if detection ever stops throwing. The modules are read only
        // after getCardType has been run with the card's tag.
        assertThrows(NxpNfcLibException.class, () -> lib.getCardType(card.tag()));
        return lib.getCustomModules();
    }

    private static void assertVersion(DESFireEV1 desFire, int major) {
        byte[] version = desFire.getVersion();
        // Every stub version answer checked here is 28 bytes. The first seven bytes must match the
        // expected prefix, with the major version at index 3, and the UID must sit at bytes 14 to
        // 20.
        assertEquals(28, version.length);
        // 0x18 at index 5 matches the third argument every stub in this test is built with.
        assertArrayEquals(new byte[]{0x04, 0x01, 0x01, (byte) major, 0x00, 0x18, 0x05}, Arrays.copyOf(version, 7));
        assertArrayEquals(UID, Arrays.copyOfRange(version, 14, 21));
    }

    @Test
    public void getVersionInBothCommandSets() {
        DESFireEVCard ev1 = new DESFireEVCard(UID, DESFireEVCard.EV1, 0x18);
        DESFireEV1 desFire = new DESFireEV1(modules(ev1));
        assertVersion(desFire, 0x01);
        desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
        assertVersion(desFire, 0x01);

        DESFireEVCard ev2 = new DESFireEVCard(UID, DESFireEVCard.EV2, 0x18);
        DESFireEV2 desFire2 = new DESFireEV2(modules(ev2));
        assertVersion(desFire2, 0x12);
        desFire2.setCommandSet(IDESFireEV1.CommandSet.ISO);
        assertVersion(desFire2, 0x12);
    }

    @Test
    public void aesAuthenticationInBothCommandSetsAndAWrongKeyRefused() {
        DESFireEVCard card = new DESFireEVCard(UID, DESFireEVCard.EV1, 0x18);
        card.picc.setKey(0, PICC_KEY, 0);
        DESFireEV1 desFire = new DESFireEV1(modules(card));
        desFire.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, key(PICC_KEY));
        assertTrue(desFire.mIsAuthenticated);
        // The stub records the key number of its last successful legacy authentication. It resets
        // to -1 after the failure below.
        assertEquals(0, card.legacyKeyNo);
        desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
        desFire.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, key(PICC_KEY));
        // The same key works in the ISO command set, and the stub again reports key 0.
        assertEquals(0, card.legacyKeyNo);

        // Sixteen zero bytes are not the PICC key, so the card refuses. The library's flag and the
        // stub's key number are both cleared.
        assertThrows(PICCException.class,
                () -> desFire.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, key(new byte[16])));
        assertFalse(desFire.mIsAuthenticated);
        assertEquals(-1, card.legacyKeyNo);
    }

    /** The DES and triple DES authentications need the triple DES cryptogram, whose algorithm name is hidden. */
    @Test
    public void desAuthenticationRefusesWithTheLibrarysException() {
        DESFireEV1 desFire = new DESFireEV1(modules(new DESFireEVCard(UID, DESFireEVCard.EV1, 0x18)));
        assertThrows(SecurityException.class,
                () -> desFire.authenticate(0, IDESFireEV1.AuthType.Native, KeyType.DES, key(new byte[16])));
        assertThrows(SecurityException.class, () -> desFire.authenticate(0, IDESFireEV1.AuthType.ISO,
                KeyType.TWO_KEY_THREEDES, key(new byte[16])));
        assertFalse(desFire.mIsAuthenticated);
    }

    @Test
    public void predictableChallengeAuthenticatesWithAesAndMovesItsCounterOn() {
        // The stub's challenge counter starts at 5. setAuthenticationCounter gives the library the
        // same value as three bytes, low byte first.
        DESFirePredictableChallengeCard card = new DESFirePredictableChallengeCard(UID, 5);
        card.picc.setKey(0, PICC_KEY, 0);
        DESFireEV1PredictableChallenge desFire = new DESFireEV1PredictableChallenge(modules(card));
        desFire.setAuthenticationCounter(new byte[]{5, 0, 0});
        desFire.authenticateHelper(0, IDESFireEV1.AuthType.AES, KeyType.AES128, key(PICC_KEY));
        desFire.authenticateHelper(0, IDESFireEV1.AuthType.AES, KeyType.AES128, key(PICC_KEY));
        // Two authentications move both counters from 5 to 7, one step each.
        assertArrayEquals(new byte[]{7, 0, 0}, desFire.getAuthenticationCounter());
        assertEquals(7, card.counter);
        assertTrue(desFire.mIsAuthenticated);
        assertEquals(IDESFireEV1.AuthType.AES, desFire.mCurrentAuth);
    }

    @Test
    public void ev2AuthenticationThenGetVersionUnderSecureMessaging() {
        DESFireEVCard card = new DESFireEVCard(UID, DESFireEVCard.EV2, 0x18);
        card.picc.setKey(0, PICC_KEY, 0);
        DESFireEV2 desFire = new DESFireEV2(modules(card));
        desFire.authenticateEV2First(0, key(PICC_KEY));
        assertVersion(desFire, 0x12);
        // The EV2 session is recorded in the MFPSecureMessagingManager singleton, not only in the
        // DESFireEV2 object.
        assertTrue(MFPSecureMessagingManager.getIns().isAuthenticated());
        desFire.isoSelectFile(true, (byte) 0, true, null);
        // This select ends the EV2 authentication that GetVersion ran under.
        assertFalse(desFire.mIsEv2Authenticated);
    }

    @Test
    public void apduCarriesLcBeforeItsDataAndLeAtItsEnd() {
        // The last constructor argument is Le, 0x10.
        MIFAREPrimeAPDU shortApdu = new MIFAREPrimeAPDU((byte) 0, (byte) 0xB0, (byte) 0, (byte) 0, (byte) 0x10);
        shortApdu.setCommandData(new byte[]{1, 2});
        // Short form: four header bytes, Lc = 2, the two data bytes, then Le.
        assertArrayEquals(new byte[]{0, (byte) 0xB0, 0, 0, 2, 1, 2, 0x10}, shortApdu.getBytes());
        MIFAREPrimeAPDU extended = new MIFAREPrimeAPDU((byte) 0, (byte) 0xB0, (byte) 0, (byte) 0, (byte) 0x10);
        // 300 data bytes exceed the 255 that a one-byte Lc can express, so the extended form is
        // used.
        extended.setCommandData(new byte[300]);
        byte[] bytes = extended.getBytes();
        // Extended Lc is 00 followed by 300 as two bytes, 01 2C, at offsets 4 to 6. The data then
        // runs from 7 to 306.
        assertArrayEquals(new byte[]{0, 0x01, 0x2C}, Arrays.copyOfRange(bytes, 4, 7));
        // Le moves to the end as two bytes, 00 10, at offsets 307 and 308.
        assertArrayEquals(new byte[]{0, 0x10}, Arrays.copyOfRange(bytes, 307, 309));
    }
}
