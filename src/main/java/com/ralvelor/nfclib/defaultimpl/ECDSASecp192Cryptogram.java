package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

/**
 * ECDSA cryptogram on secp192 (originality signatures).
 */
class ECDSASecp192Cryptogram implements IAsymmetricCryptoGram {
}
