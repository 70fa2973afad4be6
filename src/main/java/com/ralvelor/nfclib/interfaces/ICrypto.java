/*
 * Declares the crypto services: computing and checking CRC-16 and CRC-32, random bytes, and
 * factories for AES and triple-DES ciphers and for ECDSA on three curves.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Crypto services: CRCs, random bytes and the cryptogram factories.
 */
public interface ICrypto {

    /**
     * The block mode passed to the AES and triple-DES factories.
     */
    enum CryptAlgoMode {
        ECB, CBC
    }

    boolean checkCRC16(byte[] buffer);

    boolean checkCRC32(byte[] buffer);

    int crc16(byte[] buffer);

    int crc32(byte[] buffer);

    byte[] generateRandom(int length);

    ICryptoGram getAESCrypto(CryptAlgoMode opMode);

    ICryptoGram getTripleDESCrypto(CryptAlgoMode opMode);

    IAsymmetricCryptoGram getECDSASecp224CryptoGram();

    IAsymmetricCryptoGram getECDSASecp128CryptoGram();

    IAsymmetricCryptoGram getECDSASecp192CryptoGram();
}
