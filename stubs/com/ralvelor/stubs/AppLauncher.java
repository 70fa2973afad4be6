/*
 * Stand-in for the Android host: under Robolectric it builds the app's Activity with a tag intent for
 * the stand-in card named on the command line (none: a plain launch) and prints the text the screen
 * shows. Cards: ntag213, ultralight-ev1, ultralight-c, ultralight, ntag203, icode-slil, icode-slis, desfire-ev2.
 */
package com.ralvelor.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvelor.taguard.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public final class AppLauncher {
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("taguard.card", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main looper thread would keep the host running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static StubCard card(String name) {
        switch (name) {
            case "ntag213":
                return new Type2Card(UID, 0, new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03}, 45, null);
            case "ultralight-ev1":
                return new Type2Card(UID, 0, new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03}, 20, null);
            case "ultralight-c":
                return new Type2Card(UID, 0, null, 48, new byte[16]);
            case "ultralight":
                return new Type2Card(UID, 0, null, 16, null);
            case "ntag203":
                return new Type2Card(UID, 0, null, 42, null);
            case "icode-slil":
                return new ICodeCard(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x03, 0x04, (byte) 0xE0}, null);
            case "icode-slis":
                return new ICodeCard(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x02, 0x04, (byte) 0xE0}, new byte[12]);
            case "desfire-ev2":
                return new DESFireEVCard(UID, DESFireEVCard.EV2, 0x18);
            default:
                throw new IllegalArgumentException("unknown card: " + name);
        }
    }

    /** The text the screen shows once the Activity is built with a tag intent for the card (null: a plain launch). */
    public static String screen(StubCard card) {
        // Android's tag dispatch also adds EXTRA_ID, and EXTRA_NDEF_MESSAGES for NDEF tags; here
        // only EXTRA_TAG is set.
        Intent intent = card == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** The host's part: the launch intent, the Activity's life cycle, the screen. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void launch() {
            String name = System.getProperty("taguard.card");
            System.out.println(screen(name.isEmpty() ? null : card(name)));
        }
    }
}
