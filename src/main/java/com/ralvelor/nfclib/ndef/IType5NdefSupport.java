package com.ralvelor.nfclib.ndef;

/**
 * Marks a card that is handled as an NFC Forum Type 5 tag.
 */
public interface IType5NdefSupport {
}
