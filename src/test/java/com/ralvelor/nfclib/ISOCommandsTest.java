/*
 * Drives ISOCommands against a stub ISO-DEP card that holds one AID and one AES key: a keyed
 * select followed by external authenticate, card refusals raised as PICCException, and caller
 * errors raised as UsageException.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.desfire.DESFireEVTest;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.stubs.IsoDepCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISOCommandsTest {
    private static final byte[] AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private ISOCommands iso;

    private static IKeyData key(byte[] bytes) {
        return new CustomModules().getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getKeyInfo(bytes);
    }

    /**
     * Each test gets a fresh ISOCommands, so no select from an earlier test is still in effect.
     */
    @Before
    public void detectTheCard() {
        iso = new ISOCommands(DESFireEVTest.modules(new IsoDepCard(NfcLibTest.UID, AID, KEY)));
    }

    @Test
    public void selectsAndAuthenticatesWithTheCardsKey() {
        // A keyed select of the card's AID answers 16 bytes, and only after it does external
        // authenticate go through.
        assertEquals(16, iso.isoSelect(AID, key(KEY)).length);
        iso.isoExternalAuthenticate(key(KEY));
    }

    @Test
    public void cardRejectsAnUnknownAidAndAWrongKey() {
        assertThrows(PICCException.class, () -> iso.isoSelect(new byte[]{1, 2, 3}));
        assertThrows(PICCException.class, () -> iso.isoSelect(new byte[]{1, 2, 3}, key(KEY)));
        // A good select comes first, so the failure below comes from a key unlike the card's, not
        // from a missing select.
        iso.isoSelect(AID, key(KEY));
        assertThrows(PICCException.class, () -> iso.isoExternalAuthenticate(key(new byte[16])));
    }

    @Test
    public void wrongUseIsRefused() {
        assertThrows(UsageException.class, () -> iso.isoSelect(null));
        assertThrows(UsageException.class, () -> iso.isoSelect(new byte[0], key(KEY)));
        assertThrows(UsageException.class, () -> iso.isoExternalAuthenticate(null));
        // Refused because no keyed select has succeeded on this instance, since every call above
        // threw.
        assertThrows(UsageException.class, () -> iso.isoExternalAuthenticate(key(KEY)));
    }

    @Test
    public void withoutAKeyOnlyThePlainSelectIsSent() {
        assertNull(iso.isoSelect(AID, null));
        // A select without a key returns null and does not enable external authenticate.
        assertThrows(UsageException.class, () -> iso.isoExternalAuthenticate(key(KEY)));
    }
}
