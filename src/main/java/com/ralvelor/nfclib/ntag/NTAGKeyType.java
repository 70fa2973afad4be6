package com.ralvelor.nfclib.ntag;

/**
 * Picks the key slot (the SUN CMAC key or the AES key) for authenticate and programKey; no caller
 * names a constant yet.
 */
public enum NTAGKeyType {
}
