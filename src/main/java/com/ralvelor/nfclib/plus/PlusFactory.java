package com.ralvelor.nfclib.plus;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Entry to the MIFARE Plus family: tells the card generation and hands out the card objects.
 */
public class PlusFactory {
    private static PlusFactory instance;

    PlusFactory() {
    }

    public static PlusFactory getInstance() {
        if (instance == null) {
            instance = new PlusFactory();
        }
        return instance;
    }

    /** GetVersion data: vendor 04, type 02 (MIFARE Plus), hardware major version 11 (EV1) or 22 (EV2). */
    private static boolean isPlus(byte[] version, int majorVersion) {
        // Byte 2 is not looked at, and length > 3 guards the read of byte 3: {04, 02, xx, 11}
        // reads as EV1.
        return version.length > 3 && version[0] == 0x04 && version[1] == 0x02 && version[3] == majorVersion;
    }

    public boolean isCardPlusEV1(CustomModules modules) {
        try {
            // GetVersion failures thrown as NxpNfcLibException count as not EV1 rather than
            // propagating.
            return isPlus(getVersion(modules), 0x11);
        } catch (NxpNfcLibException e) {
            return false;
        }
    }

    /**
     * @return the card's GetVersion data (hardware, software, production), without status bytes
     */
    public byte[] getVersion(CustomModules modules) {
        // A new delegate each call, so each call runs a full GetVersion exchange with the card.
        return new CardReaderDelegate(modules).getVersion();
    }

    /**
     * Works on version data already read and sends nothing to the card.
     */
    public boolean isCardPlusEV2(byte[] version) {
        return isPlus(version, 0x22);
    }

    /** A card in security level 0, on the modules of its detection. */
    public IPlusSL0 getPlusSL0(CustomModules modules) {
        return new PlusSL0Card(modules);
    }

    /** A card in security level 1, its MIFARE Classic operations over the tag's MifareClassic. */
    public IPlusSL1 getPlusSL1(CustomModules modules, MifareClassic classic) {
        // MFClassic runs over the same reader as the modules.
        return new PlusSL1Delegate(modules, new MFClassic(classic, modules.getTransceive().getReader()));
    }

    /** An EV1 (or EV2) card in security level 1, its MIFARE Classic operations over the tag's MifareClassic. */
    public IPlusEV1SL1 getPlusEV1SL1(CustomModules modules, MifareClassic classic) {
        return new PlusEV1SL1Wrapper(modules, new MFClassic(classic, modules.getTransceive().getReader()));
    }
}
