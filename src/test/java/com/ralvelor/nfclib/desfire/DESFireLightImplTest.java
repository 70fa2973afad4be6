/*
 * Drives DESFireLightImpl against the DESFireLightCard stub, whose application, files,
 * configuration and signature the tests read directly to check what each command did on the card.
 * Before each test the stub gets two AES keys of version 1 and three files: a plain free-access
 * data file, a full-mode value file and a full-mode data file. The application is then selected by
 * DF name. Session state lives in the MFPSecureMessagingManager singleton, which authenticated()
 * queries. The tests cover EV2 and LRP sessions, data, value and record files, commit and abort,
 * the transaction MAC, configuration and T4T formatting. They check results against values
 * computed independently with AES CMAC.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DESFireEVTest.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.stubs.DESFireLightCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class DESFireLightImplTest {
    private static final byte[] UID = {0x04, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
    private static final byte[] DF_NAME = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41};
    private static final byte[] KEY_0 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static final byte[] KEY_1 = {126, 95, 46, 102, 114, 18, 81, 124, 43, 83, 94, 115, 41, 109, 10, 114};
    private static final int PLAIN_FILE = 1, VALUE_FILE = 3, FULL_FILE = 4, RECORD_FILE = 5, BACKUP_FILE = 6, TMAC_FILE = 15;

    private DESFireLightCard card;
    private DESFireLightImpl light;

    /**
     * Reads the session from the singleton the library itself uses, so a session ended inside any
     * call shows here.
     */
    private static boolean authenticated() {
        return MFPSecureMessagingManager.getIns().isAuthenticated();
    }

    @Before
    public void selectTheApplication() {
        card = new DESFireLightCard(UID, DF_NAME, new byte[]{(byte) 0xDF, 0x01});
        card.application().setKey(0, KEY_0, 1);
        card.application().setKey(1, KEY_1, 1);
        card.application().addDataFile(PLAIN_FILE, new byte[]{(byte) 0xEF, 0x01}, 32, DESFireLightCard.PLAIN,
                DESFireLightCard.FREE, DESFireLightCard.FREE, DESFireLightCard.FREE, 0);
        // The tests below are consistent with a lower limit of 0, an upper limit of 1000 and an
        // initial value of 100.
        card.application().addValueFile(VALUE_FILE, DESFireLightCard.FULL, 1, 1, 1, 0, 0, 1000, 100, 50, true, false);
        // A 48-byte file in full mode. The tests below read and write it only with key 1 sessions,
        // or through the free read access set after its settings change.
        card.application().addDataFile(FULL_FILE, new byte[]{(byte) 0xEF, 0x04}, 48, DESFireLightCard.FULL, 1, 1, 0, 0);
        light = new DESFireLightImpl(DESFireEVTest.modules(card));
        light.isoSelectApplicationByDFName(DF_NAME);
    }

    @Test
    public void writesAndReadsBackAFileInFullModeAndOneInPlainMode() {
        light.authenticateEV2First(1, key(KEY_1), null);
        // The 27 bytes span two AES blocks. Written at offset 5 they end at byte 32, inside the
        // 48-byte file.
        byte[] secret = "sixteen bytes and some more".getBytes();
        light.writeData(FULL_FILE, 5, secret);
        assertArrayEquals(secret, light.readData(FULL_FILE, 5, secret.length));
        assertArrayEquals(secret, Arrays.copyOfRange(card.application().files.get(FULL_FILE).data, 5, 5 + secret.length));
        light.writeData(PLAIN_FILE, 2, new byte[]{7, 8, 9});
        // Only bytes 2 to 4 were written, so reading four bytes from offset 1 starts with the
        // untouched zero.
        assertArrayEquals(new byte[]{0, 7, 8, 9}, light.readData(PLAIN_FILE, 1, 4));
        // A length of 0 reads to the end of the file: from offset 0 that is the whole 48 bytes.
        assertArrayEquals(card.application().files.get(FULL_FILE).data, light.readData(FULL_FILE, 0, 0));
        // From offset 2 in the 32-byte plain file, a length of 0 returns the remaining 30 bytes.
        assertEquals(30, light.readData(PLAIN_FILE, 2, 0).length);
        assertEquals(MFPDESFireFile.FileType.STANDARD_DATA_FILE, light.getFileSettings(FULL_FILE).getFileType());
        assertTrue(authenticated());
    }

    @Test
    public void changedFileSettingsTakeEffectOnTheCard() {
        light.authenticateEV2First(0, key(KEY_0), null);
        // Read access 0xE is given to the file, and after the reselect below it is read without a
        // new authentication.
        light.changeFileSettings(FULL_FILE, new MFPDESFireFile.DataFileSettings(MFPDESFireFile.FileType.STANDARD_DATA_FILE,
                MFPCard.CommunicationMode.MAC, (byte) 0xE, (byte) 1, (byte) 0, (byte) 0, 48));
        light.isoSelectApplicationByDFName(DF_NAME);
        assertEquals(MFPCard.CommunicationMode.MAC, light.getFileSettings(FULL_FILE).getCommunicationMode());
        // Nothing has been written yet, so the first four bytes are zero.
        assertArrayEquals(new byte[4], light.readData(FULL_FILE, 0, 4));
        light.authenticateEV2First(1, key(KEY_1), null);
        light.writeData(FULL_FILE, 1, new byte[]{1, 2});
        // The write put 1, 2 at offset 1, so reading from 0 gives the untouched zero first.
        assertArrayEquals(new byte[]{0, 1, 2}, light.readData(FULL_FILE, 0, 3));
    }

    @Test
    public void creditsDebitsAndReadsAValueFileWithinItsLimits() {
        light.authenticateEV2First(1, key(KEY_1), null);
        light.credit(VALUE_FILE, 25);
        light.debit(VALUE_FILE, 5);
        light.limitedCredit(VALUE_FILE, 50);
        // After the commit the value is 100 + 25 - 5 + 50 = 170.
        light.commitTransaction(false);
        assertEquals(170, light.getValue(VALUE_FILE));
        // 170 - 171 would be -1, below the lower limit 0. The card's refusal also ends the
        // session, so the test authenticates again.
        assertThrows(PICCException.class, () -> light.debit(VALUE_FILE, 171));
        assertFalse(authenticated());
        light.authenticateEV2First(1, key(KEY_1), null);
        // 170 + 831 = 1001, one above the upper limit 1000. The card's value stays at 170.
        assertThrows(PICCException.class, () -> light.credit(VALUE_FILE, 831));
        assertEquals(170, card.application().files.get(VALUE_FILE).value);
    }

    @Test
    public void changesAKeyAndAuthenticatesWithTheNewOne() {
        byte[] newKey = new byte[16];
        Arrays.fill(newKey, (byte) 0x5A);
        light.authenticateEV2First(1, key(KEY_1), null);
        // Changing key 1 inside a key 0 session passes key 1's old value. Changing key 0, the key
        // of the session itself, passes null, and that change ends the session.
        light.authenticateEV2NonFirst(0, key(KEY_0));
        light.changeKey(1, KEY_1, newKey, (byte) 7);
        assertEquals(7, light.getKeyVersion(1));
        assertThrows(PICCException.class, () -> light.authenticateEV2First(1, key(KEY_1), null));
        light.authenticateEV2First(1, key(newKey), null);
        // The new key 1 gives a session that can still write and read the full-mode file.
        assertArrayEquals("data".getBytes(), Arrays.copyOf(readAfterWrite(), 4));
        light.authenticateEV2NonFirst(0, key(KEY_0));
        light.changeKey(0, null, newKey, (byte) 2);
        assertFalse(authenticated());
        light.authenticateEV2First(0, key(newKey), null);
    }

    private byte[] readAfterWrite() {
        light.writeData(FULL_FILE, 0, "data".getBytes());
        return light.readData(FULL_FILE, 0, 4);
    }

    @Test
    public void aWrongKeyFailsAndLeavesNoSession() {
        light.authenticateEV2First(1, key(KEY_1), null);
        // The failed attempt also ends the first session. The later calls that need one are then
        // refused by the library with UsageException before reaching the card.
        assertThrows(PICCException.class, () -> light.authenticateEV2First(1, key(KEY_0), null));
        assertFalse(authenticated());
        assertThrows(UsageException.class, () -> light.readData(FULL_FILE, 0, 4));
        assertThrows(UsageException.class, () -> light.getCardUID());
        assertThrows(UsageException.class, () -> light.authenticateEV2NonFirst(1, key(KEY_1)));
    }

    @Test
    public void wrongParametersAreRefused() {
        // File number 32 is refused, as are the bad values in the calls that follow, all by the
        // library with UsageException.
        assertThrows(UsageException.class, () -> light.readData(32, 0, 1, light.getFileSettings(PLAIN_FILE)));
        assertThrows(UsageException.class, () -> light.readData(PLAIN_FILE, -1, 1));
        assertThrows(UsageException.class, () -> light.writeData(PLAIN_FILE, 0, null));
        assertThrows(UsageException.class, () -> light.getKeyVersion(14));
        assertThrows(UsageException.class, () -> light.authenticateEV2First(0, key(KEY_0), new byte[8]));
        assertThrows(UsageException.class, () -> light.changeKey(1, KEY_1, new byte[8], (byte) 0));
        assertThrows(UsageException.class, () -> light.credit(VALUE_FILE, -1));
        assertThrows(UsageException.class, () -> light.getValue(PLAIN_FILE));
        assertThrows(UsageException.class, () -> light.isoSelectApplicationOrFile(new byte[3]));
        // An eight-byte reader id is refused. The transaction MAC test commits sixteen-byte ones.
        assertThrows(UsageException.class, () -> light.commitReaderId(new byte[8]));
        assertThrows(UsageException.class, () -> light.setApplicationDFName(new byte[17], null));
        // A one-byte capability data argument is refused. The LRP test passes two bytes.
        assertThrows(UsageException.class, () -> light.setCapabilityData(true, new byte[1]));
        assertThrows(UsageException.class, () -> light.authenticateLRPNonFirst(0, null));
        assertThrows(UsageException.class, () -> light.createTransactionMACFile(TMAC_FILE, null, new byte[16]));
    }

    @Test
    public void readsTheCardsVersionUidAndFiles() {
        byte[] version = light.getVersion();
        assertEquals(28, version.length);
        assertArrayEquals(UID, Arrays.copyOfRange(version, 14, 21));
        light.authenticateEV2First(0, key(KEY_0), null);
        // The version answer is the same inside a session.
        assertArrayEquals(version, light.getVersion());
        assertArrayEquals(UID, light.getCardUID());
        assertArrayEquals(new byte[]{1, 3, 4}, light.getFileIDs());
        // ISO ids are listed in file order, each low byte first, so EF01 appears as 01 EF. The
        // value file has none and adds nothing.
        assertArrayEquals(new byte[]{1, (byte) 0xEF, 4, (byte) 0xEF}, light.getISOFileIDs());
        assertArrayEquals(card.signature(), light.readSignature());
        assertEquals(1, light.getKeyVersion(1));
    }

    @Test
    public void isoCommandsReadAndUpdateFilesWithFreeAccessAndSelectEndsTheSession() {
        light.authenticateEV2First(1, key(KEY_1), null);
        // Selecting a file by its ISO id, in the byte order getISOFileIDs uses, ends the EV2
        // session.
        light.isoSelectApplicationOrFile(new byte[]{0x01, (byte) 0xEF});
        assertFalse(authenticated());
        // A null id writes to the file selected just before: bytes 3 and 4 of the plain file.
        light.isoUpdateBinary(null, 3, new byte[]{1, 2});
        assertArrayEquals(new byte[]{0, 1, 2}, light.isoReadBinary(2, 3));
        // This overload selects the given file and then reads from it.
        assertArrayEquals(new byte[]{1, 2}, light.isoReadBinary(new byte[]{0x01, (byte) 0xEF}, 3, 2));
        // The full-mode file cannot be read with the ISO command, so the card refuses.
        assertThrows(PICCException.class, () -> light.isoReadBinary(new byte[]{0x04, (byte) 0xEF}, 0, 2));
        light.isoSelectPICC();
        // After selecting the PICC level, the application's key 0 no longer authenticates.
        assertThrows(PICCException.class, () -> light.authenticateEV2First(0, key(KEY_0), null));
    }

    /** AN12196's AuthenticateEV2First example: key 00..00, its RndA and RndB give its session keys. */
    @Test
    public void sessionKeysAreThoseOfTheApplicationNote() {
        HexFormat hex = HexFormat.of();
        byte[] rndA = hex.parseHex("13C5DB8A5930439FC3DEF9A4C675360F");
        byte[] rndB = hex.parseHex("B9E2FC789B64BF237CCCAA20EC7E6E48");
        IKeyData zero = key(new byte[16]);
        ICryptoGram aes = aes();
        // CMAC of the session vectors built with labels SV1 and SV2 under the zero key must give
        // the example's two session keys.
        assertEquals("1309c877509e5a215007ff0ed19ca564",
                hex.formatHex(aes.getNISTCMAC(zero, MFPAuthenticateEV2.sessionVector(MFPAuthenticateEV2.SV1_LABEL, rndA, rndB))));
        assertEquals("4c6626f5e72ea694202139295c7a7fc7",
                hex.formatHex(aes.getNISTCMAC(zero, MFPAuthenticateEV2.sessionVector(MFPAuthenticateEV2.SV2_LABEL, rndA, rndB))));
    }

    @Test
    public void writesUpdatesReadsAndClearsRecordsWithFreeAccess() {
        // Four-byte records with room for three, all with free access. The four writes below all
        // succeed, and the read shows that the first record is gone.
        card.application().addRecordFile(RECORD_FILE, null, true, 4, 3, DESFireLightCard.PLAIN, DESFireLightCard.FREE,
                DESFireLightCard.FREE, DESFireLightCard.FREE, 0);
        for (int i = 1; i <= 4; i++) {
            // Each record is written from offset 1, so record i holds 0, i, 9, 0. Every record
            // must be committed before the next write.
            light.writeRecord(RECORD_FILE, 1, new byte[]{(byte) i, 9});
            light.commitTransaction(false);
        }
        light.updateRecord(RECORD_FILE, 3, 1, new byte[]{8, 8});
        light.commitTransaction(false);
        // A count of 0 reads every record, oldest first: records 2, 3 and 4, four bytes each, with
        // the last byte of record 4 set to 8 by the update.
        assertArrayEquals(new byte[]{0, 2, 9, 0, 0, 3, 9, 0, 0, 4, 9, 8}, light.readRecords(RECORD_FILE, 0, 0));
        // The record written third, 0, 3, 9, 0.
        assertArrayEquals(new byte[]{0, 3, 9, 0}, light.readRecords(RECORD_FILE, 1, 1));
        light.clearRecordFile(RECORD_FILE);
        // Clearing is pending until the commit, so the settings still report three records.
        assertEquals(3, ((MFPDESFireFile.RecordFileSettings) light.getFileSettings(RECORD_FILE)).getCurrentNumberOfRecords());
        light.commitTransaction(false);
        // The committed clear leaves the file empty, and the card refuses to read records from it.
        assertThrows(PICCException.class, () -> light.readRecords(RECORD_FILE, 0, 0));
        assertThrows(UsageException.class, () -> light.updateRecord(RECORD_FILE, 0, 3, new byte[2]));
    }

    @Test
    public void aCommitShowsTheWritesAndAnAbortDropsThem() {
        // A non-cyclic full-mode record file with key 1 rights, next to a full-mode 8-byte backup
        // file.
        card.application().addRecordFile(RECORD_FILE, null, false, 4, 2, DESFireLightCard.FULL, 1, 1, 1, 0);
        card.application().addBackupDataFile(BACKUP_FILE, 8, DESFireLightCard.FULL, 1, 1, 1, 0);
        light.authenticateEV2First(1, key(KEY_1), null);
        // The first round is aborted and the second committed. Inside each round the reads still
        // see the old state, because backup, value and record writes take effect only at commit.
        for (boolean commit : new boolean[]{false, true}) {
            light.writeData(BACKUP_FILE, 2, new byte[]{1, 2, 3});
            light.credit(VALUE_FILE, 10);
            light.writeRecord(RECORD_FILE, 0, new byte[]{4, 5, 6, 7});
            assertArrayEquals(new byte[8], light.readData(BACKUP_FILE, 0, 8));
            assertEquals(100, light.getValue(VALUE_FILE));
            if (commit) {
                light.commitTransaction(false);
            } else {
                light.abortTransaction();
            }
        }
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 0, 0, 0}, light.readData(BACKUP_FILE, 0, 8));
        // Only the committed round counts: 100 + 10 = 110, with one record and one backup write.
        assertEquals(110, light.getValue(VALUE_FILE));
        assertArrayEquals(new byte[]{4, 5, 6, 7}, light.readRecords(RECORD_FILE, 0, 0));
        // Neither the abort nor the commit ends the session.
        assertTrue(authenticated());
    }

    /** The transaction MAC of the data sheet: TMV = MACt(CMAC(TMKey, 5A 00 01 00 80 || TMC || UID), TMI). */
    @Test
    public void theCardsTransactionMacIsTheOneTheReaderComputesWithTheKey() {
        byte[] tmKey = Arrays.copyOf(KEY_1, 16);
        // The transaction MAC key differs from KEY_1 only in its first byte.
        tmKey[0] = 0x70;
        byte[] readerId1 = Arrays.copyOf(KEY_0, 16), readerId2 = Arrays.copyOf(KEY_1, 16);
        light.authenticateEV2First(0, key(KEY_0), null);
        light.createTransactionMACFile(TMAC_FILE, new MFPDESFireFile.TransactionMACFileSettings(MFPCard.CommunicationMode.Plain,
                (byte) 0xE, (byte) 1, (byte) 0xF, (byte) 0, MFPCard.KeyType.AES, (byte) 1, false, null), tmKey);
        light.authenticateEV2First(1, key(KEY_1), null);
        light.credit(VALUE_FILE, 7);
        // With a transaction MAC file present, this commit is refused. The test authenticates
        // again before continuing.
        assertThrows(PICCException.class, () -> light.commitTransaction(true));
        light.authenticateEV2First(1, key(KEY_1), null);
        // The first committed reader id returns the previous one, sixteen zero bytes, encrypted
        // under the session encryption key for counter 1.
        assertArrayEquals(new byte[16], aes().decrypt(key(transactionKey(tmKey, 0xA5, 1)), null,
                light.commitReaderId(readerId1)));
        light.credit(VALUE_FILE, 7);
        byte[] answer = light.commitTransaction(true);
        // TMI: 0xC8 and reader id 1 in bytes 0 to 16, zeros up to byte 31, then the bytes 0C, the
        // file number and the amount 7. The rest is zero padding up to 48 bytes.
        byte[] tmi = new byte[48];
        tmi[0] = (byte) 0xC8;
        System.arraycopy(readerId1, 0, tmi, 1, 16);
        System.arraycopy(new byte[]{0x0C, VALUE_FILE, 7}, 0, tmi, 32, 3);
        byte[] mac = aes().getNISTCMAC(key(transactionKey(tmKey, 0x5A, 1)), tmi);
        byte[] tmv = new byte[8];
        // MACt keeps the odd-indexed bytes 1, 3 and so on up to 15 of the 16-byte CMAC, giving 8
        // bytes.
        for (int i = 0; i < 8; i++) {
            tmv[i] = mac[2 * i + 1];
        }
        // The commit answers with the counter 1 as four bytes, low byte first, then the eight-byte
        // TMV. The same 12 bytes are stored in the transaction MAC file.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, Arrays.copyOf(answer, 4));
        assertArrayEquals(tmv, Arrays.copyOfRange(answer, 4, 12));
        assertArrayEquals(answer, light.readData(TMAC_FILE, 0, 12));
        // The second reader id commit returns reader id 1, under the encryption key for counter 2.
        assertArrayEquals(readerId1, aes().decrypt(key(transactionKey(tmKey, 0xA5, 2)), null,
                light.commitReaderId(readerId2)));
        light.authenticateEV2First(0, key(KEY_0), null);
        light.deleteTransactionMACFile(TMAC_FILE);
        // Deleting the file leaves the file list as it was before the transaction MAC file was
        // created.
        assertArrayEquals(new byte[]{1, 3, 4}, light.getFileIDs());
    }

    private static ICryptoGram aes() {
        return new CustomModules().getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /** SesTMMACKey (label 5A) or SesTMENCKey (A5) for the counter value tmc (below 128 here). */
    private static byte[] transactionKey(byte[] tmKey, int label, int tmc) {
        // For label 5A and tmc 1 the vector is 5A 00 01 00 80 01, then three zero bytes, then the
        // seven UID bytes at 9 to 15. Only the low counter byte is ever written.
        byte[] vector = new byte[16];
        System.arraycopy(new byte[]{(byte) label, 0, 1, 0, (byte) 0x80, (byte) tmc}, 0, vector, 0, 6);
        System.arraycopy(UID, 0, vector, 9, 7);
        return aes().getNISTCMAC(key(tmKey), vector);
    }

    @Test
    public void theCardAppliesTheConfigurationItIsGiven() throws Exception {
        byte[] ndefName = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
        light.authenticateEV2First(0, key(KEY_0), null);
        // File 1 is renamed to 2 with ISO id E103. The id lists then read 2, 3, 4 and 03 E1, 04
        // EF.
        light.setConfigRenameFile(new FileRenamingConfigurationStructure().setFirstFileOldNumber((byte) PLAIN_FILE)
                .setFirstFileNewNumber((byte) 2).setFirstFileNewID(new byte[]{(byte) 0xE1, 0x03}));
        // The configured value 20 replaces the value the file held, as getValue shows below.
        light.setValueFileConfiguration(ValueFileConfigurationStructure.getInstance(VALUE_FILE, 10, 500, 20, true, false));
        light.setUserATS(new byte[]{7, 0x75, 0x77, (byte) 0x81, 0x02, (byte) 0xC1, 0x05});
        light.setUserSAK((byte) 0x24, (byte) 0);
        light.setFailedAuthenticationCounterConfiguration(true, 10, 300);
        light.setSecureMessagingConfig(true);
        light.setHardwareConfiguration(MFPCard.HardwareOption.StrongBackModulation);
        light.setPICCConfiguration(true, MFPCard.RandomIDType.ISOCompliantRandomID);
        light.setApplicationDFName(ndefName, new byte[]{0x10, (byte) 0xE1});
        assertArrayEquals(new byte[]{2, 3, 4}, light.getFileIDs());
        assertArrayEquals(new byte[]{3, (byte) 0xE1, 4, (byte) 0xEF}, light.getISOFileIDs());
        assertEquals(20, light.getValue(VALUE_FILE));
        // The stored configuration is 1 for enabled, 10 as 0A 00, and 300 = 0x012C as 2C 01, each
        // number low byte first.
        assertArrayEquals(new byte[]{1, 10, 0, 0x2C, 1}, card.configuration.get(0x0A));
        // The ISO id given as 10 E1 is stored byte-reversed, as E1 10.
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x10}, card.application().isoId);
        light.isoSelectApplicationByDFName(ndefName);
        // The old DF name is no longer found after the rename.
        assertThrows(PICCException.class, () -> light.isoSelectApplicationByDFName(DF_NAME));
        // A fresh object built from new modules reads the changed protocol details. Per ISO
        // 14443-4, after length 07, format byte 75 and its three interface bytes, C1 05 remain as
        // the historical bytes.
        ProtocolDetails details = new DESFireLightImpl(DESFireEVTest.modules(card)).getReader().getProtocolDetails();
        assertArrayEquals(new byte[]{(byte) 0xC1, 0x05}, details.historicalBytes);
        assertEquals(0x24, details.sak);
        // A two-byte ATS is refused by the library.
        assertThrows(UsageException.class, () -> light.setUserATS(new byte[]{5, 0}));
    }

    @Test
    public void afterTheSwitchToLrpAnLrpSessionWritesAndReadsInFullMode() {
        light.authenticateEV2First(0, key(KEY_0), null);
        // After the switch to LRP (see the test name), EV2 authentication is refused, and so is an
        // LRP authentication of key 1 with the wrong key.
        light.setCapabilityData(true, new byte[2]);
        assertThrows(PICCException.class, () -> light.authenticateEV2First(1, key(KEY_1), null));
        // LRP authentication takes raw key bytes, not IKeyData.
        assertThrows(PICCException.class, () -> light.authenticateLRPFirst(1, KEY_0, null));
        assertFalse(authenticated());
        light.authenticateLRPFirst(1, KEY_1, null);
        // The 33 bytes written from offset 3 end at byte 36, inside the 48-byte file.
        byte[] secret = "more than sixteen bytes of secret".getBytes();
        light.writeData(FULL_FILE, 3, secret);
        assertArrayEquals(secret, light.readData(FULL_FILE, 3, secret.length));
        assertArrayEquals(secret, Arrays.copyOfRange(card.application().files.get(FULL_FILE).data, 3, 3 + secret.length));
        light.authenticateLRPNonFirst(1, null);
        light.credit(VALUE_FILE, 5);
        light.commitTransaction(false);
        // 100 + 5 = 105 after the commit within the LRP session.
        assertEquals(105, light.getValue(VALUE_FILE));
        assertArrayEquals(UID, light.getCardUID());
    }

    @Test
    public void formatsTheApplicationAsType4TagWithItsCapabilityContainer() throws Exception {
        // Adds a full-mode file 0 with ISO id EF00, so that isT4T reports false before formatting.
        card.application().addDataFile(0, new byte[]{(byte) 0xEF, 0x00}, 32, DESFireLightCard.FULL, 1, 1, 1, 0);
        assertFalse(light.isT4T());
        light.authenticateEV2First(0, key(KEY_0), null);
        // 49 is refused and 48 accepted.
        assertThrows(UsageException.class, () -> light.formatT4T(49));
        light.formatT4T(48);
        assertTrue(light.isT4T());
        // The test reads the capability container with a plain ISO read from the selected file.
        assertEquals("000f20003b00340406e10400300000", HexFormat.of().formatHex(light.isoReadBinary(0, 15)));
        // The first two bytes of the NDEF file, ISO id E104, are zero.
        assertArrayEquals(new byte[2], light.isoReadBinary(new byte[]{0x04, (byte) 0xE1}, 0, 2));
    }
}
