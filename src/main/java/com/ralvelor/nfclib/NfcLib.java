package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * The library's start: finds the card type of a tag and keeps the modules built for it,
 * so that the caller can go on with the card.
 */
public class NfcLib {
    private CustomModules customModules;

    /**
     * Connects to the tag through the reader its technologies call for and runs every detector.
     * @param tag the tag the platform discovered
     * @return the card type, UnknownCard when no detector knows the card
     * @throws com.ralvelor.nfclib.exceptions.NxpNfcLibException when a detector fails, such as the DESFire one the licence refuses
     */
    public CardType getCardType(Tag tag) {
        NfcA nfcA = NfcA.get(tag);
        IsoDep isoDep = IsoDep.get(tag);
        NfcV nfcV = NfcV.get(tag);
        IReader reader;
        DetectorRegistry registry = new DetectorRegistry();
        // A tag with NfcV but no IsoDep gets the NfcV reader and only the ICode detector.
        if (isoDep == null && nfcV != null) {
            reader = new NfcVReader(nfcV);
            registry.addDetector(new ICodeCardDetector());
        } else {
            // IsoDep is preferred over NfcA. Without NfcA, the ATQA passed on is null and the SAK
            // is -1.
            reader = isoDep != null
                    ? new IsoDepReader(isoDep, nfcA != null ? nfcA.getAtqa() : null, nfcA != null ? nfcA.getSak() : -1)
                    : new NfcAReader(nfcA);
            registry.addDetector(new CloneCardDetector());
            registry.addDetector(new NTagUltralightDetector());
            // The Plus and DESFire detectors are registered only when IsoDep is present.
            if (isoDep != null) {
                registry.addDetector(new PlusCardDetector());
            }
            registry.addDetector(new PlusSl1Detector());
            if (isoDep != null) {
                registry.addDetector(new DesFireCardDetector());
            }
        }
        // Replaced on every call, so getCustomModules returns the modules of the last tag given.
        customModules = new CustomModules();
        customModules.setTransceive(new AndroidApduHandler(reader));
        return new CardTypeResolver().setModules(customModules).setTag(tag).resolve(registry);
    }

    /**
     * Null until getCardType has run once.
     */
    public CustomModules getCustomModules() {
        return customModules;
    }
}
