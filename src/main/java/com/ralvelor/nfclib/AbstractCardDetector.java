package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Abstract base class providing common functionality for all card detectors.
 * Handles tag management and provides error handling utilities.
 */
abstract class AbstractCardDetector implements CardDetector {
    private Tag tag;

    @Override
    public final void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public final void handleError(RuntimeException e) throws NxpNfcLibException {
        throw new NxpNfcLibException(e.getMessage());
    }

    public final Tag getTag() {
        return tag;
    }
}
