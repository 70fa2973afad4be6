package com.ralvelor.taguard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvelor.stubs.Type2Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheCardTypeOfTheDiscoveredTag() {
        byte[] uid = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        byte[] version = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, new Type2Card(uid, 0, version, 45, null).tag());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("NTag213", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
