/*
 * Exercises DESFireEV3 and DESFireEV3C against the DESFireEV3Card stub, whose applications, files,
 * keys and counters the tests read directly to see what each command changed on the card. Most
 * tests first build an application through createTheApplication: it sets the stub's PICC key and
 * settings, shows that an unauthenticated create is refused, then creates, selects and
 * authenticates. A fresh stub card and a fresh EV3 object are made before each test. Other tests
 * compare SDM MAC verification and DAM key derivation with published example values, and check
 * that bad parameters are refused with UsageException.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DESFireEVTest.PICC_KEY;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.UID;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.key;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.modules;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.stubs.DESFireEV3Card;
import com.ralvelor.stubs.DESFireFamilyCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class DESFireEV3Test {
    private static final byte[] AID = {0x01, 0x02, 0x03};
    private static final byte[] DF_NAME = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x45, 0x56, 0x33};
    private static final IDESFireEV1.CommunicationType PLAIN = IDESFireEV1.CommunicationType.Plain;
    private static final IDESFireEV1.CommunicationType MACED = IDESFireEV1.CommunicationType.MACed;
    private static final IDESFireEV1.CommunicationType FULL = IDESFireEV1.CommunicationType.Enciphered;

    private DESFireEV3Card card;
    private DESFireEV3 ev3;

    /**
     * HexFormat.parseHex needs an even number of hex digits and throws IllegalArgumentException
     * otherwise.
     */
    private static byte[] hex(String text) {
        return HexFormat.of().parseHex(text);
    }

    /**
     * Settings for three AES-128 application keys. createTheApplication checks that the stub ends
     * up holding exactly three keys.
     */
    private static EV3ApplicationKeySettings appSettings() {
        return new EV3ApplicationKeySettings.Builder().setMaxNumberOfApplicationKeys(3)
                .setKeyTypeOfApplicationKeys(KeyType.AES128).setAppKeyChangeAccessRight((byte) 0).build();
    }

    /** An application with ISO identifiers, created with the PICC master key; selected and authenticated with its key 0. */
    private void createTheApplication(DESFireEV3 desFire) {
        card.picc.setKey(0, PICC_KEY, 0);
        // With these PICC key settings the card refuses the first createApplication, so only the
        // authentication that follows lets the second call succeed.
        card.piccKeySettings = 0x0B;
        assertThrows(PICCException.class, () -> desFire.createApplication(AID, appSettings(), DF_NAME, hex("E110")));
        desFire.authenticateEV2First(0, key(PICC_KEY));
        desFire.createApplication(AID, appSettings(), DF_NAME, hex("E110"));
        // The stub keeps the ISO file id as given, E1 10.
        assertArrayEquals(hex("E110"), card.application(0).isoId);
        assertEquals(3, card.application(0).keys.length);
        // P1 0x04 in an ISO 7816 SELECT selects by DF name, here the name the application was just
        // created with.
        desFire.isoSelectFile(false, (byte) 0x04, true, DF_NAME);
        // Key 0 of the new application authenticates with sixteen zero bytes, so the stub's new
        // application keys are all zero.
        desFire.authenticateEV2First(0, key(new byte[16]));
    }

    @Before
    public void createTheCard() {
        // false makes the stub an EV3. The EV3C test passes true.
        card = new DESFireEV3Card(UID, false);
        ev3 = new DESFireEV3(modules(card));
    }

    @Test
    public void createsAnApplicationAndEachFileTypeThenReadsTheirSettingsBack() {
        createTheApplication(ev3);
        ev3.createFile(1, hex("E104"), new DESFireEV3CFile.StdEV3CDataFileSettings(MACED, (byte) 1, (byte) 2, (byte) 0, (byte) 0, 200));
        ev3.createFile(2, new DESFireEV3CFile.BackupEV3CDataFileSettings(FULL, (byte) 1, (byte) 1, (byte) 1, (byte) 0, 64,
                (byte) 1, hex("1234")));
        // Value file in plain mode with lower limit -10, upper limit 1000 and initial value 40.
        // The two flags that follow are read back as limited credit enabled and the other one off.
        ev3.createFile(3, new DESFireEV3CFile.ValueFileSettings(PLAIN, (byte) 0xE, (byte) 1, (byte) 2, (byte) 0, -10, 1000, 40, true, false));
        ev3.createFile(4, hex("E105"), new DESFireEV3CFile.LinearRecordFileSettings(MACED, (byte) 1, (byte) 1, (byte) 1, (byte) 0, 16, 5, 0));
        ev3.createFile(5, new DESFireEV3CFile.CyclicRecordFileSettings(FULL, (byte) 1, (byte) 1, (byte) 1, (byte) 0, 8, 10, 0));
        byte[] tmKey = hex("000102030405060708090A0B0C0D0E0F");
        DESFireEV3CFile.EV3CTransactionMacFileSettings tmac = new DESFireEV3CFile.EV3CTransactionMacFileSettings(PLAIN,
                (byte) 1, (byte) 0xF, (byte) 1, (byte) 0, (byte) 2, tmKey, (byte) 7);
        // A second instance must not change the first one's key and version (asserted below).
        new DESFireEV3CFile.EV3CTransactionMacFileSettings(PLAIN, (byte) 1, (byte) 0xF, (byte) 1, (byte) 0, (byte) 0, new byte[16], (byte) 9);
        ev3.createFile(6, tmac);

        DESFireEV3CFile.EV3CDataFileSettings std = (DESFireEV3CFile.EV3CDataFileSettings) ev3.getDESFireEV3FileSettings(1);
        assertEquals(DESFireEV3File.EV3FileType.DataStandard, std.getFileType());
        assertEquals(MACED, std.getCommunicationType());
        assertEquals(200, std.getFileSize());
        assertEquals(2, std.getWriteAccess());
        assertArrayEquals(hex("E104"), card.application(0).files.get(1).isoId);
        DESFireEV3CFile.EV3CDataFileSettings backup = (DESFireEV3CFile.EV3CDataFileSettings) ev3.getDESFireEV3FileSettings(2);
        assertEquals(DESFireEV3File.EV3FileType.DataBackup, backup.getFileType());
        assertEquals(FULL, backup.getCommunicationType());
        assertArrayEquals(hex("1234"), backup.getNumberOfAdditionalAccessRights());
        DESFireEV3CFile.ValueFileSettings value = (DESFireEV3CFile.ValueFileSettings) ev3.getDESFireEV3FileSettings(3);
        assertEquals(-10, value.getLowerLimit());
        assertEquals(1000, value.getUpperLimit());
        assertTrue(value.isLimitedCreditValueEnabled());
        // The card holds the initial value, 40, that was passed to the constructor.
        assertEquals(40, card.application(0).files.get(3).value);
        DESFireEV3CFile.RecordFileSettings linear = (DESFireEV3CFile.RecordFileSettings) ev3.getDESFireEV3FileSettings(4);
        assertEquals(DESFireEV3File.EV3FileType.RecordLinear, linear.getFileType());
        assertEquals(16, linear.getRecordSize());
        assertEquals(5, linear.getMaxNumberOfRecords());
        DESFireEV3CFile.RecordFileSettings cyclic = (DESFireEV3CFile.RecordFileSettings) ev3.getDESFireEV3FileSettings(5);
        assertEquals(DESFireEV3File.EV3FileType.RecordCyclic, cyclic.getFileType());
        assertEquals(10, cyclic.getMaxNumberOfRecords());
        assertEquals(DESFireEV3File.EV3FileType.TransactionMac, ev3.getDESFireEV3FileSettings(6).getFileType());
        DESFireFamilyCard.CardFile tmFile = card.application(0).files.get(6);
        assertArrayEquals(tmKey, tmFile.tmKey);
        assertEquals(7, tmFile.tmKeyVersion);

        // Switches file 1 to full encryption with write access 1. The settings read back below
        // must show both changes.
        ev3.changeDESFireEV3FileSettings(1, new DESFireEV3CFile.StdEV3CDataFileSettings(FULL, (byte) 1, (byte) 1, (byte) 1, (byte) 0, 200));
        assertEquals(FULL, ev3.getDESFireEV3FileSettings(1).getCommunicationType());
        assertEquals(1, ev3.getDESFireEV3FileSettings(1).getWriteAccess());
        // File number 1 already exists, so the card itself refuses the create with PICCException.
        assertThrows(PICCException.class, () -> ev3.createFile(1, new DESFireEV3CFile.StdEV3CDataFileSettings(PLAIN,
                (byte) 1, (byte) 1, (byte) 1, (byte) 0, 8)));
        // Giving an ISO file id to a value file is refused by the library with UsageException,
        // unlike the card-side refusals, which are PICCException.
        assertThrows(UsageException.class, () -> ev3.createFile(7, hex("E107"),
                new DESFireEV3CFile.ValueFileSettings(PLAIN, (byte) 1, (byte) 1, (byte) 1, (byte) 0, 0, 1, 0, false, false)));
    }

    @Test
    public void deletesAnApplicationWithThePiccMasterKey() {
        createTheApplication(ev3);
        ev3.deleteApplication(AID, key(PICC_KEY), KeyType.AES128);
        assertTrue(card.applications.isEmpty());
        // The application is already gone, so a second delete is refused by the card.
        assertThrows(PICCException.class, () -> ev3.deleteApplication(AID, null, KeyType.AES128));
    }

    @Test
    public void fileCountersOfAnSdmFileAndARefusalForAnother() {
        createTheApplication(ev3);
        DESFireEV3CFile.StdEV3CDataFileSettings sdm = new DESFireEV3CFile.StdEV3CDataFileSettings(PLAIN, (byte) 0xE,
                (byte) 0, (byte) 0, (byte) 0, 32);
        // Only file 1 has SDM enabled. File 2 is identical otherwise and serves as the refused
        // case.
        sdm.setSDMEnabled(true);
        ev3.createFile(1, hex("E104"), sdm);
        ev3.createFile(2, hex("E105"), new DESFireEV3CFile.StdEV3CDataFileSettings(PLAIN, (byte) 0xE, (byte) 0, (byte) 0, (byte) 0, 32));
        ((DESFireEV3Card.EVFile) card.application(0).files.get(1)).readCounter = 0x010203;
        // The read counter 0x010203 comes back low byte first as 03 02 01, followed by two zero
        // bytes, five bytes in all.
        assertArrayEquals(hex("0302010000"), ev3.getFileCounters(1));
        assertThrows(PICCException.class, () -> ev3.getFileCounters(2));
    }

    @Test
    public void formatsAsAType4Tag() {
        // Formatting makes application 0 with the NDEF DF name, a capability container in file 1
        // and a 256-byte file 2 with ISO id E104.
        ev3.formatT4T();
        DESFireEV3Card.EVApplication ndef = card.application(0);
        assertArrayEquals(hex("D2760000850101"), ndef.dfName);
        assertArrayEquals(hex("000F20003B00340406E10401000000"), ndef.files.get(1).data);
        assertArrayEquals(hex("E104"), ndef.files.get(2).isoId);
        assertEquals(256, ndef.files.get(2).data.length);
    }

    /** AN12196's example: zero key, UID 04DE5F1EACC040, SDM read counter 3D0000, nothing between the offsets. */
    @Test
    public void sdmMacVerifiesAndAChangedOneDoesNot() {
        byte[] ssm = hex("04DE5F1EACC0403D0000");
        // Null for both offset arguments means no data between the offsets, as in the example.
        // Only the UID and counter feed the MAC.
        assertTrue(ev3.verifySecureDynamicMessagingMacWithAESMode(new byte[16], ssm, null, null, hex("94EED9EE65337086")));
        // The MAC differs only in its last byte, and that alone makes verification fail.
        assertFalse(ev3.verifySecureDynamicMessagingMacWithAESMode(new byte[16], ssm, null, null, hex("94EED9EE65337087")));
        // One added byte changes the MAC input, so the example's correct MAC no longer verifies.
        assertFalse(ev3.verifySecureDynamicMessagingMacWithAESMode(new byte[16], ssm, hex("00"), null, hex("94EED9EE65337086")));
    }

    /** AN10922's AES-128 example. */
    @Test
    public void damKeyDerivation() {
        assertArrayEquals(hex("A8DD63A3B89D54B37CA802473FDA9175"), ev3.getDerivedNXPDAMKey(
                key(hex("00112233445566778899AABBCCDDEEFF")), hex("04782E21801D803042F54E585020416275")).getKey().getEncoded());
    }

    @Test
    public void badParametersRefusedWithUsageException() {
        assertThrows(UsageException.class, () -> new EV3ApplicationKeySettings.Builder().setNumberOfKeySets(1));
        // Both the create call in this file and AID use three-byte application ids. A two-byte one
        // is refused before anything is sent.
        assertThrows(UsageException.class, () -> ev3.createApplication(new byte[2], appSettings()));
        // A four-byte diversification input is refused. The working example passes seventeen
        // bytes.
        assertThrows(UsageException.class, () -> ev3.getDerivedNXPDAMKey(key(new byte[16]), new byte[4]));
        assertThrows(UsageException.class, () -> new EV3PICCConfigurationSettings().setUseLegacyRandomID(true));
        // The expected second byte 0x83 is the third argument 0x80 with the second argument, 3, in
        // its low bits. The remaining arguments add nothing to the two bytes.
        assertArrayEquals(hex("0F83"), new EV3ApplicationKeySettings((byte) 0x0F, (byte) 3, (byte) 0x80, (byte) 0,
                (byte) 0, (byte) 2, (byte) 16).toByteArray());
    }

    @Test
    public void ev3cCreatesAClassicFileAndRefusesTheClassicCommands() {
        // true makes the stub an EV3C, and createTheApplication then runs against it through the
        // EV3C object.
        card = new DESFireEV3Card(UID, true);
        DESFireEV3C ev3c = new DESFireEV3C(modules(card));
        createTheApplication(ev3c);
        DESFireEV3CFile.ValueFileSettings value = new DESFireEV3CFile.ValueFileSettings(PLAIN, (byte) 1, (byte) 1,
                (byte) 1, (byte) 0, 0, 100, 5, false, true);
        // The read-back settings must show this flag, and also the free-value flag passed as the
        // tenth constructor argument.
        value.setMifareClassicFileLevelSupport(true);
        ev3c.createFile(1, value);
        DESFireEV3CFile.ValueFileSettings read = (DESFireEV3CFile.ValueFileSettings) ev3c.getDESFireEV3CFileSettings(1);
        assertTrue(read.isMifareClassicFileLevelSupportEnabled());
        assertTrue(read.isGetFreeValueEnabled());
        EV3CMFCMappingBlockSettings block = new EV3CMFCMappingBlockSettings();
        block.setBlockNumber(4);
        block.setMapMIFAREClassicBlock(true);
        // Block 4 with the map flag set encodes as the block number followed by 01.
        assertArrayEquals(hex("0401"), ev3c.constructMFCLicense(new EV3CMFCMappingBlockSettings[]{block}));
        // The license MAC computation is refused with NotSupportedException, even though
        // constructing the license works.
        assertThrows(NotSupportedException.class, () -> ev3c.computeMFCLicenseMAC(hex("0401"), UID, key(new byte[16])));
        // 256 does not fit in one byte, so the block number setter refuses it.
        assertThrows(UsageException.class, () -> block.setBlockNumber(256));
    }
}
