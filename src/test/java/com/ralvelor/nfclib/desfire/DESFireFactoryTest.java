/*
 * Checks DESFireFactory's card-type detection using version bytes from stub cards, and how it
 * behaves without a licence. The EV3 and EV3C versions come from real GetVersion calls on the
 * stubs. The NTAG 413 DNA check is followed through the command frames its stub receives, and the
 * DESFire Light getter is shown to return a card that answers GetVersion.
 */
package com.ralvelor.nfclib.desfire;

import static com.ralvelor.nfclib.desfire.DESFireEVTest.UID;
import static com.ralvelor.nfclib.desfire.DESFireEVTest.modules;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.stubs.DESFireEV3Card;
import com.ralvelor.stubs.DESFireEVCard;
import com.ralvelor.stubs.DESFireLightCard;
import com.ralvelor.stubs.NTag413DNACard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DESFireFactoryTest {
    private final DESFireFactory factory = new DESFireFactory();

    @Test
    public void ev3AndEv3cToldApartByTheirVersionBytes() {
        // false and true pick the EV3 and EV3C flavours of the same stub, so each version answer
        // must be accepted by exactly one of the two checks.
        byte[] ev3 = new DESFireEV3(modules(new DESFireEV3Card(UID, false))).getVersion();
        byte[] ev3c = new DESFireEV3C(modules(new DESFireEV3Card(UID, true))).getVersion();
        assertTrue(factory.isCardDESFireEV3(ev3));
        assertFalse(factory.isCardDESFireEV3C(ev3));
        assertTrue(factory.isCardDESFireEV3C(ev3c));
        assertFalse(factory.isCardDESFireEV3(ev3c));
        // A null version gives false rather than an exception.
        assertFalse(factory.isCardDESFireEV3(null));
        assertFalse(factory.isCardDESFireEV3C(null));
    }

    /** The NTAG 413 DNA refuses the native GetVersion: the factory reads it again in the ISO command set. */
    @Test
    public void ntag413CheckRetriesWithTheIsoCommandSet() {
        List<String> frames = new ArrayList<>();
        // The anonymous subclass records each command as uppercase hex before the stub answers it.
        NTag413DNACard card = new NTag413DNACard(UID, 256) {
            @Override
            protected byte[] answer(byte[] command) {
                frames.add(HexFormat.of().formatHex(command).toUpperCase());
                return super.answer(command);
            }
        };
        CustomModules modules = modules(card);
        // Drops the frames sent while modules() ran, so only the factory check's frames are
        // compared.
        frames.clear();
        // NTAG413_VERSION, the reference version, is empty in these sources: no card matches it.
        assertFalse(factory.isCardNTag413DNA(modules));
        // One native frame, then the command again wrapped as CLA 90, INS, P1, P2, Le, and two
        // more wrapped requests for the following parts of the answer.
        assertEquals(List.of("60", "9060000000", "90AF000000", "90AF000000"), frames);
        // The factory leaves the reader disconnected after its check.
        assertFalse(modules.getTransceive().getReader().isConnected());
    }

    /** No licence: getInstance refuses, so does NfcLib's DESFire detection (modules()), a gated getter and the EV1 check. */
    @Test
    public void detectionGatedGettersAndTheEv1CheckRefuseWithoutALicence() {
        CustomModules modules = modules(new DESFireEVCard(UID, DESFireEVCard.EV1, 0x18));
        // A method reference to the static getInstance, which needs no modules and still refuses.
        assertThrows(NxpNfcLibException.class, DESFireFactory::getInstance);
        assertThrows(NxpNfcLibException.class, () -> factory.getDESFire(modules));
        assertThrows(NxpNfcLibException.class, () -> factory.isCardDESFireEV1(modules));
    }

    /** The DESFire Light getter has no licence check. */
    @Test
    public void desFireLightGetterHandsOutAWorkingCard() {
        DESFireLightCard card = new DESFireLightCard(UID, new byte[]{(byte) 0xA0, 0, 0, 3, (byte) 0x96}, new byte[]{(byte) 0xDF, 1});
        byte[] version = factory.getDESFireLight(modules(card)).getVersion();
        // Byte 1 of the version answer is the stub's type byte. The answer has the same 28-byte
        // length as the other DESFire stubs.
        assertEquals(0x08, version[1]);
        assertEquals(28, version.length);
    }
}
