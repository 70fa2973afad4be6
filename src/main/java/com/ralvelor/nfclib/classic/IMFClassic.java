package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * MIFARE Classic operations (sector geometry, Crypto-1 sector authentication, block and value
 * operations, UID data) of a card in the field.
 */
public interface IMFClassic {

    /** Card information of a MIFARE Classic card. */
    class CardDetails {
    }

    boolean isFNUID(byte[] uid);

    boolean isRandomUID(byte[] uid);

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sectorNumber);

    int blockToSector(int blockNumber);

    int sectorToBlock(int sectorNumber);

    /**
     * A sector must be authenticated with key A or B before its blocks are read or written.
     */
    void authenticateSectorWithKeyA(int sectorNumber, byte[] key);

    void authenticateSectorWithKeyB(int sectorNumber, byte[] key);

    byte[] readBlock(int blockNumber);

    void writeBlock(int blockNumber, byte[] data);

    /**
     * Increment and decrement work on value blocks and leave the result in the card's transfer
     * buffer. Transfer stores it in a block; restore loads a block into the buffer.
     */
    void increment(int blockNumber, int value);

    void decrement(int blockNumber, int value);

    void transfer(int blockNumber);

    void restore(int blockNumber);

    byte[] transceive(byte[] data);

    int getMaxTransceiveLength();

    void setAuthConfig(int blockNumber, byte[] key, byte[] keyType, byte[] permissions);

    void personalizedUid(byte uidLength);

    String getDeliveryType();

    int getTotalMemory();

    byte[] getUID();

    byte[] getManufacturerUID();

    boolean isNXP();

    byte[] getATQA();

    short getSAK();

    byte[] getManufacturerData();

    CardDetails getCardDetails();

    IReader getReader();
}
