package com.ralvelor.nfclib.ntag;

/**
 * NTAG 223 DNA; holds the signature lock types used by INTAG223DNA and INTAG224DNA.
 */
public class NTAG223DNA {

    /**
     * How lockSignature locks the written signature; no caller names a constant yet.
     */
    public enum LockSignatureType {
    }
}
