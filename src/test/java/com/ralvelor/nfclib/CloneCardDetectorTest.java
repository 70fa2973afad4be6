/*
 * Checks that detecting a tag whose UID starts with 0x34 first sends the clone check read, and
 * then still reports the card type from its version answer.
 */
package com.ralvelor.nfclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvelor.stubs.Type2Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloneCardDetectorTest {
    private static final byte[] MIKRON_UID = {0x34, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** The clone check reads page 0x13 on the shared connection; detection goes on after it. */
    @Test
    public void mikronTagIsCheckedThenDetected() {
        List<byte[]> commands = new ArrayList<>();
        // The subclass records each command in order before the stub answers it, so index 0 is the
        // first frame sent.
        Type2Card card = new Type2Card(MIKRON_UID, 0, NfcLibTest.NTAG213, 45, null) {
            @Override
            protected byte[] answer(byte[] command) {
                commands.add(command);
                return super.answer(command);
            }
        };
        assertEquals(CardType.NTag213, new NfcLib().getCardType(card.tag()));
        assertArrayEquals(new byte[]{0x30, 0x13}, commands.get(0));
    }
}
