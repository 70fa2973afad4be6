/*
 * Checks that NDEF messages built from the library's record wrappers come back equal after being
 * serialised to bytes and parsed again, that cut-short bytes fail with the library's own
 * FormatException, and how wrapper equality behaves.
 */
package com.ralvelor.nfclib.ndef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefWrapperTest {

    @Test
    public void messageSurvivesSerialiseAndParse() throws FormatException {
        NdefRecordWrapper uri = NdefRecordWrapper.createUri("https://example.com/a");
        NdefRecordWrapper mime = NdefRecordWrapper.createMime("text/plain", new byte[]{1, 2, 3});
        NdefMessageWrapper sent = new NdefMessageWrapper(uri, mime);

        // Parsing builds new wrapper objects, so the asserts below only pass if the wrappers
        // compare by value.
        NdefMessageWrapper read = new NdefMessageWrapper(sent.toByteArray());

        assertArrayEquals(new NdefRecordWrapper[]{uri, mime}, read.getRecords());
        assertEquals(Uri.parse("https://example.com/a"), read.getRecords()[0].toUri());
        assertEquals(sent, read);
    }

    @Test
    public void emptyMessageSurvivesSerialiseAndParse() throws FormatException {
        NdefMessageWrapper empty = NdefMessageWrapper.getEmptyNdefRecord();
        // A message holding no records must also survive the round trip through bytes.
        assertEquals(empty, new NdefMessageWrapper(empty.toByteArray()));
    }

    @Test
    public void truncatedBytesRaiseLibraryFormatException() {
        // Short record header (MB|ME|SR, well-known) announcing a type and payload that never come.
        byte[] truncated = {(byte) 0xD1, 0x01, 0x05};
        // FormatException is not imported, so this is the class in this package, not
        // android.nfc's.
        assertThrows(FormatException.class, () -> new NdefMessageWrapper(truncated));
    }

    @Test
    public void wrapperEqualsItselfButNotItsInnerObject() {
        NdefRecordWrapper record = NdefRecordWrapper.createUri("https://example.com/a");
        NdefMessageWrapper message = new NdefMessageWrapper(record);
        assertEquals(record, record);
        assertEquals(message, message);
        // A record wrapper never equals the record it wraps, so equality does not reach through to
        // the inner object.
        assertNotEquals(record, record.getNdefRecord());
    }
}
