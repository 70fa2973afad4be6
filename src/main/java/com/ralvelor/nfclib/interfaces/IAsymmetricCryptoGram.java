package com.ralvelor.nfclib.interfaces;

/**
 * ECDSA cryptogram on one curve.
 */
public interface IAsymmetricCryptoGram {
}
