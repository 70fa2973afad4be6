package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Interface for card type detectors.
 * Each detector handles detection logic for specific card families or variants.
 */
interface CardDetector {

    /**
     * Sets the Tag object for the card to be detected.
     * @param tag The Tag object representing the detected card
     */
    void setTag(Tag tag);

    /**
     * Detects the card type for this detector's supported card family/variant.
     * @param customModules The custom modules containing IReader and IApduHandler instances
     * @return CardType if this detector recognizes the card, CardType.UnknownCard otherwise
     * @throws NxpNfcLibException if detection fails
     */
    CardType detect(CustomModules customModules) throws NxpNfcLibException;

    /**
     * Handles RuntimeException errors by converting them to NxpNfcLibException.
     * @param e The RuntimeException to handle
     * @throws NxpNfcLibException with appropriate error message
     */
    void handleError(RuntimeException e) throws NxpNfcLibException;
}
