package com.ralvelor.nfclib.desfire;

/**
 * The MIFARE Classic state of a DESFire EV3C card; no caller names a constant yet.
 */
public enum EV3CMFCState {
}
