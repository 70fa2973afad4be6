package com.ralvelor.taguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvelor.stubs.DESFireEVCard;
import com.ralvelor.stubs.StubCard;
import com.ralvelor.stubs.Type2Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private static String screen(StubCard card) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheCardTypeOfTheDiscoveredTag() {
        byte[] version = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
        assertEquals("NTag213", screen(new Type2Card(UID, 0, version, 45, null)));
    }

    /** The DESFire detection needs the licence, which no one holds: the screen shows the refusal. */
    @Test
    public void showsThatTheDetectionOfADESFireCardWasRefused() {
        assertTrue(screen(new DESFireEVCard(UID, DESFireEVCard.EV2, 0x18)).startsWith("Detection refused"));
    }
}
