package com.ralvelor.nfclib.plus;

/**
 * MIFARE Plus EV1 card in security level 0.
 */
public interface IPlusEV1SL0 extends IPlusEV1, IPlusSL0 {
}
