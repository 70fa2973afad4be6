/*
 * Shows, in a single text view, the card type NfcLib detects for the tag carried by the launching
 * intent or a later one, or why no type is shown.
 */
package com.ralvelor.taguard;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvelor.nfclib.NfcLib;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * The app's start: shows the card type of the tag it was given, that its detection was refused, or that it
 * waits for one.
 */
public class MainActivity extends Activity {
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        showTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent() returns this tag's intent rather than the launching
        // one.
        setIntent(intent);
        showTag(intent);
    }

    private void showTag(Intent intent) {
        // An intent without the NFC tag extra, such as a plain launcher start, ends in the waiting
        // text.
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            textView.setText("Waiting for a tag");
        } else {
            try {
                textView.setText(new NfcLib().getCardType(tag).name());
            } catch (NxpNfcLibException e) {
                String message = e.getMessage();
                textView.setText(message == null || message.isEmpty() ? "Detection refused" : "Detection refused: " + message);
            }
        }
    }
}
