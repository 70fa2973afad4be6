package com.ralvelor.nfclib;

/**
 * Memory size of a card.
 */
public enum TotalMemSize {
    /**
     * Only these two sizes; a caller has to handle any other capacity itself.
     */
    TwoK, FourK
}
