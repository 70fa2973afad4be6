package com.ralvelor.nfclib.ndef;

/**
 * Marks a card that can hold NDEF data.
 */
public interface INdefOperations {
}
