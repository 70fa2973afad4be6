/*
 * Checks NfcLib.getCardType on stub Type 2 tags: a GET_VERSION answer picks the type, a tag with
 * no answer goes to the legacy checks, and a tag that no check matches is UnknownCard.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;

import com.ralvelor.stubs.Type2Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcLibTest {
    static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final byte[] NTAG213 = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
    /**
     * Same eight bytes as UltralightEV1.getUltralightEV1Version_11.
     */
    static final byte[] ULTRALIGHT_EV1_11 = {0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};

    private static CardType detect(Type2Card card) {
        return new NfcLib().getCardType(card.tag());
    }

    @Test
    public void detectsCardsByTheirVersion() {
        assertEquals(CardType.NTag213, detect(new Type2Card(UID, 0, NTAG213, 45, null)));
        assertEquals(CardType.UltralightEV1_11, detect(new Type2Card(UID, 0, ULTRALIGHT_EV1_11, 20, null)));
    }

    @Test
    public void tagThatNoDetectorKnowsIsUnknown() {
        assertEquals(CardType.UnknownCard, detect(new Type2Card(UID, 0x08, null, 16, null)));
    }

    @Test
    public void chipsWithoutGetVersionGoTheLegacyWay() {
        byte[] key = new byte[16];
        // With no version answer, the key and the fourth argument alone decide: a key with 48
        // gives UltralightC, 16 gives Ultralight, and 42 gives NTag203X.
        assertEquals(CardType.UltralightC, detect(new Type2Card(UID, 0, null, 48, key)));
        assertEquals(CardType.Ultralight, detect(new Type2Card(UID, 0, null, 16, null)));
        assertEquals(CardType.NTag203X, detect(new Type2Card(UID, 0, null, 42, null)));
    }
}
