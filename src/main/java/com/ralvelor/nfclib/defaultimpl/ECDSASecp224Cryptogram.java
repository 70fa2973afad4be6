package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

/**
 * ECDSA cryptogram on secp224 (originality signatures).
 */
class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {
}
