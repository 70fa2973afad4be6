/*
 * Tests NTAG 424 DNA, its tag-tamper variant and NTAG 413 DNA against stub cards. It covers reads
 * from an offset that run to the file end, and changing and reading back Secure Dynamic Messaging
 * file settings. It also covers file read counters and tag tamper status. Each test connects a
 * stub through connect, which stores the modules so that reactivate can later close and reopen the
 * reader, ending any session. After that, tests reselect the NDEF application, and authenticate
 * with key 0 where a command needs a session.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DESFireEVTest.UID;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.stubs.NTAG424DNACard;
import com.ralvelor.stubs.NTag413DNACard;
import com.ralvelor.stubs.StubCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NTAGDNATest {
    /**
     * NDEF file number; the reads below run up to byte 256 of it.
     */
    private static final int NDEF_FILE = 2;
    /**
     * Access right value for free access, used for every right the settings take in
     * ndefFileSettings.
     */
    private static final byte FREE = 0xE;

    /**
     * Set by connect and read by reactivate, so connect must run first in each test.
     */
    private CustomModules modules;

    private CustomModules connect(StubCard card) {
        modules = DESFireEVTest.modules(card);
        return modules;
    }

    /** The card leaves the field and comes back: the session ends and the PICC level is selected. */
    private void reactivate() {
        IReader reader = modules.getTransceive().getReader();
        reader.close();
        reader.connect();
    }

    /** Selects the NDEF application, then opens a session with key 0 when asked to. */
    private static void select(INTAG424DNA ntag, boolean authenticate) {
        ntag.isoSelectApplicationByDFName(NTAG424DNACard.NDEF_APPLICATION);
        if (authenticate) {
            ntag.authenticateEV2First(0, key(new byte[16]), null);
        }
    }

    private static NTAG424DNAFileSettings ndefFileSettings() {
        return new NTAG424DNAFileSettings(MFPDESFireFile.FileType.STANDARD_DATA_FILE, MFPCard.CommunicationMode.Plain,
                FREE, FREE, FREE, (byte) 0);
    }

    /**
     * Fills the stub file with index times seven, truncated to a byte (index 40 gives 280, stored
     * as 0x18). The card keeps a copy, so the returned array stays an independent expected value.
     */
    private static byte[] fill(NTAG424DNACard card, int fileNo) {
        byte[] content = new byte[card.sdmFile(fileNo).data.length];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        card.sdmFile(fileNo).data = content.clone();
        return content;
    }

    /** UID and SDMReadCtr mirrored in plain, a CMAC with key 1, the counter free to read. */
    private static <T extends NTAG424DNAFileSettings> T mirroring(T settings) {
        settings.setSDMEnabled(true);
        settings.setUIDMirroringEnabled(true);
        settings.setSDMReadCounterEnabled(true);
        settings.setSdmAccessRights(FREE, (byte) 1, FREE);
        settings.setUidOffset(140);
        settings.setSdmReadCounterOffset(160);
        settings.setSdmMacInputOffset(140);
        settings.setSdmMacOffset(220);
        return settings;
    }

    private static void assertMirroring(NTAG424DNAFileSettings settings) {
        assertTrue(settings.isSDMEnabled() && settings.isUIDMirroringEnabled() && settings.isSDMReadCounterEnabled());
        // The rights E, 1, E set by mirroring come back packed as the two bytes FE E1.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xE1}, settings.getSdmAccessRights());
        assertEquals(140, settings.getUidOffset());
        assertEquals(160, settings.getSdmReadCounterOffset());
        assertEquals(140, settings.getSdmMacInputOffset());
        assertEquals(220, settings.getSdmMacOffset());
    }

    private static void readsPastOneCommandAndChangesSdmSettings(INTAG424DNA ntag, NTAG424DNACard card,
                                                                NTAG424DNAFileSettings settings) {
        byte[] content = fill(card, NDEF_FILE);
        select(ntag, false);
        // Offset 5 plus length 251 ends at byte 256; this read runs before any authentication.
        assertArrayEquals(Arrays.copyOfRange(content, 5, 256), ntag.readData(NDEF_FILE, 5, 251));
        // Offset 0 with length 0 returns the whole file.
        assertArrayEquals(content, ntag.readData(NDEF_FILE, 0, 0));
        ntag.authenticateEV2First(0, key(new byte[16]), null);
        // The same kind of read inside the EV2 session: 10 plus 246 also ends at 256.
        assertArrayEquals(Arrays.copyOfRange(content, 10, 256), ntag.readData(NDEF_FILE, 10, 246));
        assertArrayEquals(content, ntag.readData(NDEF_FILE, 0, 0));
        // Settings are changed inside the session opened just above.
        ntag.changeFileSettings(NDEF_FILE, mirroring(settings));
        assertMirroring(ntag.getFileSettings(NDEF_FILE));
        // Mirroring leaves the file's plain communication mode as it was set.
        assertEquals(MFPCard.CommunicationMode.Plain, ntag.getFileSettings(NDEF_FILE).getCommunicationMode());
    }

    @Test
    public void ntag424DNAReadsPastOneCommandFromAnOffsetAndChangesSdmSettings() {
        NTAG424DNACard card = new NTAG424DNACard(UID, false);
        readsPastOneCommandAndChangesSdmSettings(new NTAG424DNAImpl(connect(card)), card, ndefFileSettings());
    }

    @Test
    public void ntag424DNATTReadsPastOneCommandFromAnOffsetAndChangesSdmSettings() {
        NTAG424DNACard card = new NTAG424DNACard(UID, true);
        NTAG424DNATTImpl ntag = new NTAG424DNATTImpl(connect(card));
        readsPastOneCommandAndChangesSdmSettings(ntag, card, new NTAG424DNATTFileSettings(
                MFPDESFireFile.FileType.STANDARD_DATA_FILE, MFPCard.CommunicationMode.Plain, FREE, FREE, FREE, (byte) 0));
        // The TT implementation refuses a plain NTAG424DNAFileSettings passed to its read that
        // takes settings.
        assertThrows(UsageException.class, () -> ntag.readData(NDEF_FILE, 0, 4, ndefFileSettings()));
    }

    @Test
    public void ntag413DNAReadsTheSdmSettingsOfA256ByteFile() {
        NTag413DNACard card = new NTag413DNACard(UID, 256);
        NTag413DNA ntag = new NTag413DNA(connect(card));
        byte[] content = fill(card, NDEF_FILE);
        ntag.isoSelectApplicationByDFName(NTAG424DNACard.NDEF_APPLICATION);
        // 3 plus 250 ends at 253, short of the 256-byte file end, and is read without a session.
        assertArrayEquals(Arrays.copyOfRange(content, 3, 253), ntag.readData(NDEF_FILE, 3, 250));
        ntag.authenticateEV2First(0, key(new byte[16]), null);
        // The 413 class accepts the 424 settings object, and its getter returns its own settings
        // type, whose getters carry other names for the same fields.
        ntag.changeFileSettings(NDEF_FILE, mirroring(ndefFileSettings()));
        NTag413DNAFileSettings settings = ntag.getFileSettings(NDEF_FILE);
        assertEquals(256, settings.getFileSize());
        assertEquals(INTag413DNA.CommunicationMode.Plain, settings.getCommunicationMode());
        assertTrue(settings.isSdmEnabled() && settings.isEnableVCUIDMirroring() && settings.isEnableReadNfcCounter());
        assertTrue(settings.isPICCDataMirroringEnable());
        // Read key 1 from the SDM rights that mirroring set.
        assertEquals(1, settings.getEnableSDMFileReadWithKey());
        assertEquals(140, settings.getUIDOffset());
        assertEquals(160, settings.getNfcCtrOffset());
        assertEquals(140, settings.getMacInputOffset());
        assertEquals(220, settings.getMacOffset());
    }

    /** Enciphered PICC data (key 2), enciphered file data and a read counter limit: the other offsets. */
    @Test
    public void sdmSettingsWithEncipheredDataKeepTheirOffsets() {
        NTAG424DNACard card = new NTAG424DNACard(UID, false);
        NTAG424DNAImpl ntag = new NTAG424DNAImpl(connect(card));
        select(ntag, true);
        // Encrypted mode with rights 2, 3, 3 and 0 in place of free access.
        NTAG424DNAFileSettings settings = new NTAG424DNAFileSettings(MFPDESFireFile.FileType.STANDARD_DATA_FILE,
                MFPCard.CommunicationMode.Encrypted, (byte) 2, (byte) 3, (byte) 3, (byte) 0);
        settings.setSDMEnabled(true);
        settings.setSDMReadCounterEnabled(true);
        settings.setSDMEncryptFileDataEnabled(true);
        settings.setSDMReadCounterLimitEnabled(true);
        settings.setSdmAccessRights((byte) 2, (byte) 1, (byte) 1);
        // PICC data at 32 and MAC input from 32; enciphered file data covers bytes 70 to 101
        // (offset 70, length 32), ahead of the MAC at 105.
        settings.setPiccDataOffset(32);
        settings.setSdmMacInputOffset(32);
        settings.setSdmEncryptionOffset(70);
        settings.setSdmEncryptionLength(32);
        settings.setSdmMacOffset(105);
        settings.setSdmReadCounterLimit(1000);
        ntag.changeFileSettings(3, settings);
        NTAG424DNAFileSettings back = ntag.getFileSettings(3);
        assertEquals(MFPCard.CommunicationMode.Encrypted, back.getCommunicationMode());
        assertTrue(back.isSDMEncryptFileDataEnabled() && back.isSDMReadCounterLimitEnabled());
        assertEquals(32, back.getPiccDataOffset());
        assertEquals(70, back.getSdmEncryptionOffset());
        assertEquals(32, back.getSdmEncryptionLength());
        assertEquals(105, back.getSdmMacOffset());
        assertEquals(1000, back.getSdmReadCounterLimit());
        // UID mirroring is not enabled here, so the UID offset reads back as 0.
        assertEquals(0, back.getUidOffset());
    }

    @Test
    public void fileCountersCountReadsAndAKeyProtectedCounterNeedsASession() {
        NTAG424DNACard card = new NTAG424DNACard(UID, false);
        NTAG424DNAImpl ntag = new NTAG424DNAImpl(connect(card));
        select(ntag, true);
        // Settings are changed inside a session; reactivate then ends it, so the reads below run
        // without authentication.
        ntag.changeFileSettings(NDEF_FILE, mirroring(ndefFileSettings()));
        reactivate();
        select(ntag, false);
        ntag.readData(NDEF_FILE, 0, 16);
        // The first of the five counter bytes is 1 after one plain read.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, ntag.getFileCounters(NDEF_FILE));
        reactivate();
        select(ntag, false);
        // An ISO read by the file identifier bytes 04 E1 also counts, raising the counter to 2.
        ntag.isoReadBinary(new byte[]{0x04, (byte) 0xE1}, 0, 16);
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0}, ntag.getFileCounters(NDEF_FILE));
        NTAG424DNAFileSettings keyed = mirroring(ndefFileSettings());
        // Rights 2, 1, 2 take away the free counter access that mirroring gave.
        keyed.setSdmAccessRights((byte) 2, (byte) 1, (byte) 2);
        // A new session is needed because reactivate ended the earlier one.
        select(ntag, true);
        ntag.changeFileSettings(NDEF_FILE, keyed);
        reactivate();
        select(ntag, false);
        assertThrows(UsageException.class, () -> ntag.getFileCounters(NDEF_FILE));
    }

    @Test
    public void tagTamperStatusFollowsTheLoopOnceEnabled() {
        NTAG424DNACard card = new NTAG424DNACard(UID, true);
        NTAG424DNATTImpl ntag = new NTAG424DNATTImpl(connect(card));
        select(ntag, true);
        // Before any tamper configuration, the current status is INVALID.
        assertEquals(TagTamper.Status.INVALID, ntag.getTTStatus().getCurrentStatus());
        ntag.setTagTamperConfiguration(true, (byte) 0);
        // Each status below is read after reactivation and a new session.
        TagTamper closed = statusAfterActivation(ntag);
        assertEquals(TagTamper.Status.CLOSED, closed.getPermanentStatus());
        assertEquals(TagTamper.Status.CLOSED, closed.getCurrentStatus());
        // Opening the stub's loop turns both the permanent and the current status to OPEN at the
        // next activation.
        card.setLoopClosed(false);
        TagTamper opened = statusAfterActivation(ntag);
        assertEquals(TagTamper.Status.OPEN, opened.getPermanentStatus());
        assertEquals(TagTamper.Status.OPEN, opened.getCurrentStatus());
        select(ntag, false);
        // Without a session, the status read is refused.
        assertThrows(UsageException.class, ntag::getTTStatus);
    }

    private TagTamper statusAfterActivation(NTAG424DNATTImpl ntag) {
        reactivate();
        select(ntag, true);
        return ntag.getTTStatus();
    }
}
