/*
 * Tests ICODE SLI-L and SLI-S support against a stub NFC-V card. It covers type detection through
 * NfcLib, inventory with masks, AFI and DSFID, block locking and page protection, EAS, and
 * features guarded by passwords. It also covers privacy, destroy, EPC reading and the rule on
 * addressed commands. Each helper first detects a fresh stub through the shared NfcLib, then
 * builds the card object from the library's custom modules, so detection must come first. Expected
 * inventory answers are built from the DSFID and the stub's UID.
 */
package com.ralvelor.nfclib.icode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NfcLib;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.stubs.AppLauncher;
import com.ralvelor.stubs.ICodeCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICodeTest {
    private static final byte[] SLI_L = {0x01, 0x02, 0x03, 0x04, 0x05, 0x03, 0x04, (byte) 0xE0};
    private static final byte[] SLI_S = {0x11, 0x12, 0x13, 0x14, 0x05, 0x02, 0x04, (byte) 0xE0};
    private static final byte[] EPC = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Flags byte for addressed commands; 0x02 is refused by destroy but accepted by
     * getRandomNumber on a seven-byte UID.
     */
    private static final byte ADDRESSED = 0x20;
    /** Inventory flag, one slot, high data rate. */
    private static final byte INVENTORY = 0x26;
    private static final byte[] NO_MASK = {};
    /**
     * One NfcLib per test instance; getCustomModules is read right after the getCardType call for
     * the stub in use.
     */
    private final NfcLib lib = new NfcLib();

    private IICodeSLIS slis() {
        assertEquals(CardType.ICodeSLIS, lib.getCardType(new ICodeCard(SLI_S, EPC).tag()));
        return ICodeFactory.getInstance().getICodeSLIS(lib.getCustomModules());
    }

    private IICodeSLIL slil() {
        assertEquals(CardType.ICodeSLIL, lib.getCardType(new ICodeCard(SLI_L, null).tag()));
        return ICodeFactory.getInstance().getICodeSLIL(lib.getCustomModules());
    }

    /** The card is selected again: the passwords given so far no longer count. */
    private void newSession() {
        // Closing the reader is all it takes to end the session here.
        lib.getCustomModules().getTransceive().getReader().close();
    }

    /**
     * Nine bytes: the DSFID, then the eight UID bytes in array order.
     */
    private static byte[] inventoryAnswer(byte dsfid, byte[] uid) {
        byte[] out = new byte[9];
        out[0] = dsfid;
        System.arraycopy(uid, 0, out, 1, 8);
        return out;
    }

    @Test
    public void detectsSliLAndSliSThroughNfcLibAndNoOtherNfcVTag() {
        slil();
        slis();
        byte[] slix = SLI_S.clone();
        // Changing index 4 from 0x05 to 0x10 makes the tag unknown.
        slix[4] = 0x10;
        assertEquals(CardType.UnknownCard, lib.getCardType(new ICodeCard(slix, EPC).tag()));
    }

    @Test
    public void appShowsTheTypeOfAnIcodeTag() {
        assertEquals("ICodeSLIL", AppLauncher.screen(new ICodeCard(SLI_L, null)));
    }

    @Test
    public void inventoryAnswersWhenTheMaskMatchesTheUid() {
        IICodeSLIL card = slil();
        assertArrayEquals(inventoryAnswer((byte) 0, SLI_L), card.inventory(INVENTORY, (byte) 0, (byte) 0, NO_MASK));
        // A 12-bit mask taken from 01 02 matches and the card answers; an 8-bit mask of 02 does
        // not match, so there is no answer and the call throws.
        assertArrayEquals(inventoryAnswer((byte) 0, SLI_L),
                card.inventory(INVENTORY, (byte) 0, (byte) 12, new byte[]{0x01, 0x02}));
        assertThrows(NxpNfcLibException.class, () -> card.inventory(INVENTORY, (byte) 0, (byte) 8, new byte[]{0x02}));
    }

    @Test
    public void lockedBlockShowsInTheProtectionStatus() {
        IICodeSLIS card = slis();
        card.lockBlock((byte) 2, ADDRESSED);
        // The arguments are the first and last block, inclusive: 1 to 3 gives three entries, and
        // only block 2 shows as locked.
        assertArrayEquals(new byte[]{0, 1, 0}, card.getMultipleBlockProtectionStatus(1, 3, ADDRESSED));
        assertThrows(PICCException.class, () -> card.lockBlock((byte) 2, ADDRESSED));
        // Relocking block 2 and locking block 40 both fail on the card.
        assertThrows(PICCException.class, () -> card.lockBlock((byte) 40, ADDRESSED));
    }

    @Test
    public void protectedPageShowsInTheProtectionStatusOnceBothPasswordsAreGiven() {
        IICodeSLIS card = slis();
        card.setPasswordRead(new byte[4], ADDRESSED);
        // With only the read password given, page protection is refused.
        assertThrows(PICCException.class, () -> card.protectPage((byte) 1, ADDRESSED, (byte) 0x01));
        card.setPasswordWrite(new byte[4], ADDRESSED);
        card.protectPage((byte) 1, ADDRESSED, (byte) 0x01);
        card.lockPageProtectionCondition(ADDRESSED, (byte) 1);
        // Blocks 3 to 4 give two entries: block 3 unprotected, and block 4 with 0x0E.
        assertArrayEquals(new byte[]{0, 0x0E}, card.getMultipleBlockProtectionStatus(3, 4, ADDRESSED));
    }

    @Test
    public void writtenAfiAndDsfidSelectTheInventory() {
        IICodeSLIL card = slil();
        card.writeAFI(ADDRESSED, (byte) 0x07);
        card.writeDSFID(ADDRESSED, (byte) 0x31);
        // 0x26 plus the AFI flag 0x10 gives 0x36, so the AFI argument must equal the written 0x07
        // for an answer.
        byte withAfi = INVENTORY | 0x10;
        assertArrayEquals(inventoryAnswer((byte) 0x31, SLI_L), card.inventory(withAfi, (byte) 0x07, (byte) 0, NO_MASK));
        // A different AFI gets no answer.
        assertThrows(NxpNfcLibException.class, () -> card.inventory(withAfi, (byte) 0x08, (byte) 0, NO_MASK));
        card.lockDSFID(ADDRESSED);
        card.lockAFI(ADDRESSED);
        // Once locked, the DSFID and AFI refuse further writes.
        assertThrows(PICCException.class, () -> card.writeDSFID(ADDRESSED, (byte) 0x32));
        assertThrows(PICCException.class, () -> card.writeAFI(ADDRESSED, (byte) 0x08));
    }

    @Test
    public void easIsSetResetAndLocked() {
        IICodeSLIL card = slil();
        card.setEAS(ADDRESSED);
        // While EAS is set the alarm returns 32 bytes; after reset the card does not answer it.
        assertEquals(32, card.easAlarm(ADDRESSED).length);
        card.resetEAS(ADDRESSED);
        assertThrows(NxpNfcLibException.class, () -> card.easAlarm(ADDRESSED));
        card.lockEAS(ADDRESSED);
        assertThrows(PICCException.class, () -> card.setEAS(ADDRESSED));
    }

    @Test
    public void easAfiPasswordGuardsTheAfiOnceProtected() {
        IICodeSLIS card = slis();
        byte[] password = {0x12, 0x34, 0x56, 0x78};
        // The card's current EAS/AFI password is given first, then replaced, then EAS/AFI
        // protection is turned on.
        card.setPasswordEASAFI(new byte[4], ADDRESSED);
        card.writePasswordEASAFI(password, ADDRESSED);
        card.passwordProtectEas(ADDRESSED);
        newSession();
        // In the new session the AFI write and the old password are refused, and the new password
        // unlocks the write again.
        assertThrows(PICCException.class, () -> card.writeAFI(ADDRESSED, (byte) 0x09));
        assertThrows(PICCException.class, () -> card.setPasswordEASAFI(new byte[4], ADDRESSED));
        card.setPasswordEASAFI(password, ADDRESSED);
        card.writeAFI(ADDRESSED, (byte) 0x09);
    }

    @Test
    public void privacyModeHidesTheCardUntilItsPasswordIsGiven() {
        IICodeSLIL card = slil();
        card.setPasswordPrivacy(new byte[4], ADDRESSED);
        card.enablePrivacy(ADDRESSED);
        // In privacy mode the card stops answering inventory; giving its password again brings the
        // answer back.
        assertThrows(NxpNfcLibException.class, () -> card.inventory(INVENTORY, (byte) 0, (byte) 0, NO_MASK));
        card.setPasswordPrivacy(new byte[4], ADDRESSED);
        assertArrayEquals(inventoryAnswer((byte) 0, SLI_L), card.inventory(INVENTORY, (byte) 0, (byte) 0, NO_MASK));
    }

    @Test
    public void destroyedCardStaysSilent() {
        IICodeSLIL card = slil();
        // Non-addressed flags fail with the library's UsageException, while an addressed destroy
        // without its password fails on the card with PICCException.
        assertThrows(UsageException.class, () -> card.destroy((byte) 0x02));
        assertThrows(PICCException.class, () -> card.destroy(ADDRESSED));
        card.setPasswordDestroy(new byte[4], ADDRESSED);
        card.destroy(ADDRESSED);
        // After destroy, the card no longer answers inventory.
        assertThrows(NxpNfcLibException.class, () -> card.inventory(INVENTORY, (byte) 0, (byte) 0, NO_MASK));
    }

    @Test
    public void readsTheEpc() {
        assertArrayEquals(EPC, slis().readEPC(ADDRESSED));
    }

    @Test
    public void addressedCommandNeedsAnEightByteUid() {
        byte[] shortUid = {0x01, 0x02, 0x03, 0x04, 0x05, 0x03, 0x04};
        // A seven-byte UID is not detected, yet the factory still builds an SLI-L object.
        assertEquals(CardType.UnknownCard, lib.getCardType(new ICodeCard(shortUid, null).tag()));
        IICodeSLIL card = ICodeFactory.getInstance().getICodeSLIL(lib.getCustomModules());
        // An addressed command fails with UsageException on the seven-byte UID; non-addressed mode
        // gets a two-byte random number.
        assertThrows(UsageException.class, () -> card.getRandomNumber(ADDRESSED));
        assertEquals(2, card.getRandomNumber((byte) 0x02).length);
    }
}
