package com.ralvelor.nfclib.icode;

/**
 * Marks a card of the ICODE family.
 */
public interface IICodeBase {
}
