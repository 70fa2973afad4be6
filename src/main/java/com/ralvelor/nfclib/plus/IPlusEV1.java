package com.ralvelor.nfclib.plus;

/**
 * Marks a MIFARE Plus EV1 card.
 */
public interface IPlusEV1 extends IPlus {
}
