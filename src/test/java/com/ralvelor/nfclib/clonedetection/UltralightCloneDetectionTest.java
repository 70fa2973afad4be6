/*
 * Checks that detectMikron, on a tag whose UID starts with 0x34, reads page 0x13 over NfcA exactly
 * once and reports no clone.
 */
package com.ralvelor.nfclib.clonedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.nfc.tech.NfcA;

import com.ralvelor.stubs.Type2Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UltralightCloneDetectionTest {
    private static final byte[] MIKRON_UID = {0x34, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** The expected clone pattern is stripped (empty), so the page read never matches it. */
    @Test
    public void mikronTagIsReadAndNotTakenForAClone() {
        List<Integer> reads = new ArrayList<>();
        Type2Card card = new Type2Card(MIKRON_UID, 0, null, 45, null) {
            @Override
            protected byte[] answer(byte[] command) {
                // Only READ commands (0x30) are recorded, by the page number in their second byte.
                if (command[0] == 0x30) {
                    reads.add((int) command[1]);
                }
                return super.answer(command);
            }
        }.personalise(0x13, new byte[]{1, 2, 3, 4});
        assertFalse(UltralightCloneDetection.detectMikron(NfcA.get(card.tag())));
        // The list must hold exactly one read, of page 0x13; a second read or a different page
        // fails the match.
        assertEquals(List.of(0x13), reads);
    }
}
