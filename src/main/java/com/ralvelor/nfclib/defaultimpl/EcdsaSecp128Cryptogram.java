package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

/**
 * ECDSA cryptogram on secp128 (originality signatures).
 */
class EcdsaSecp128Cryptogram implements IAsymmetricCryptoGram {
}
