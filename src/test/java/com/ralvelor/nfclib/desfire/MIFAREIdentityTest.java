/*
 * Tests MIFARE Identity support against a stub card. It covers parsing a C1-type FCI into token
 * size, key versions and flags, and refusing a short FCI or one of another type. It also covers
 * card details gathered from the card and the reader, and authentication after which commands run
 * under secure messaging. Each test gets a fresh stub whose PICC key is set in the setup.
 * Authentication state is read through MFPSecureMessagingManager.getIns() rather than from the
 * identity object.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DESFireEVTest.PICC_KEY;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.UID;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.key;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.modules;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.stubs.MIFAREIdentityCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class MIFAREIdentityTest {
    private MIFAREIdentity identity;

    @Before
    public void createTheCard() {
        MIFAREIdentityCard card = new MIFAREIdentityCard(UID);
        // Key slot 0 gets PICC_KEY, the key that the authentication test later uses with key
        // number 0.
        card.picc.setKey(0, PICC_KEY, 0);
        identity = new MIFAREIdentity(modules(card));
    }

    /** AA, length, type C1, 00, token size, MST and offline key versions, key flags, features. */
    @Test
    public void fciOfTheC1TypeParsed() {
        IdentityFCIInfoForC1Type fci = MIFAREIdentityUtility.getInstance()
                .getFCIInfoObjectForC1Type(HexFormat.of().parseHex("AA07C100200305812B"));
        // Bytes of AA07C100200305812B in order: tag AA, length 07, type C1, 00, token size 0x20,
        // key versions 03 and 05, key flags 0x81, features 0x2B.
        assertEquals(0x20, fci.getMstTokenSize());
        assertEquals(3, fci.getMstAccessKeyVersion());
        assertEquals(5, fci.getOfflineTransactionKeyVersion());
        // Key flags 0x81 mark the offline transaction key as diversified but not the MST access
        // key.
        assertTrue(fci.isOfflineTransactionKeyIsDiversified());
        assertFalse(fci.isMSTAccessKeyIsDiversified());
        assertTrue(fci.isOfflineTransactionIsAllowed());
        assertTrue(fci.isSecureMessagingSupported());
        assertTrue(fci.isStaticKeyBasedDynamicEncryptionSupported());
        assertFalse(fci.isMSTStaticallySigned());
        assertTrue(fci.isECCDynamicAuthenticationSupported());
        // Only this second vector, with key flags 02 and features 10, sets the statically signed
        // flag that features 0x2B leave clear.
        assertTrue(MIFAREIdentityUtility.getInstance()
                .getFCIInfoObjectForC1Type(HexFormat.of().parseHex("AA07C1002003050210")).isMSTStaticallySigned());
        // A token size byte of 0xA0 reads as 160, not as a negative byte.
        assertEquals(0xA0, MIFAREIdentityUtility.getInstance()
                .getFCIInfoObjectForC1Type(HexFormat.of().parseHex("AA07C100A00305812B")).getMstTokenSize());
    }

    @Test
    public void shortFciOrAnotherTypeRefusedWithTheLibrarysException() {
        // Three bytes end before the token size field is reached.
        assertThrows(UsageException.class,
                () -> MIFAREIdentityUtility.getInstance().getFCIInfoObjectForC1Type(new byte[]{(byte) 0xAA, 1, (byte) 0xC1}));
        // Same layout as the first vector, but with type C2 in place of C1.
        assertThrows(UsageException.class, () -> MIFAREIdentityUtility.getInstance()
                .getFCIInfoObjectForC1Type(HexFormat.of().parseHex("AA07C200200305812B")));
    }

    @Test
    public void cardDetailsFromGetVersionAndTheReader() {
        IMIFAREIdentity.CardDetails details = identity.getCardDetails();
        assertEquals(0x04, details.vendorID);
        assertEquals(0x12, details.majorVersion);
        assertEquals(0, details.minorVersion);
        assertEquals(4096, details.totalMemory);
        assertArrayEquals(UID, details.uid);
        assertArrayEquals(new byte[]{0x44, 0x03}, details.atqa);
        assertEquals(0x20, details.sak);
        assertArrayEquals(new byte[]{(byte) 0x80}, details.historicalBytes);
    }

    @Test
    public void authenticateThenCommitAndGetVersionUnderSecureMessaging() {
        identity.authenticate(0, key(PICC_KEY));
        assertNull(identity.commitTransaction());
        assertNull(identity.commitTranscation());
        assertEquals(0x12, identity.getCardDetails().majorVersion);
        // Secure messaging state is held by the manager returned from getIns(), not by the
        // identity object, so it is checked there.
        assertTrue(MFPSecureMessagingManager.getIns().isAuthenticated());
    }

    @Test
    public void wrongKeyRefused() {
        // A key other than the one set on the card fails with the card's exception, and the
        // manager is left unauthenticated.
        assertThrows(PICCException.class, () -> identity.authenticate(0, key(new byte[16])));
        assertFalse(MFPSecureMessagingManager.getIns().isAuthenticated());
    }
}
