/*
 * Wraps Android's MifareClassic object for one tag behind the library's MIFARE Classic interface.
 * Calls that talk to the card go through run, which first has connected take the link over from
 * the shared IReader and then turns any IOException into NxpNfcLibException. Authentication also
 * turns a refused key into PICCException. Sector and block geometry, memory size, UID, ATQA and
 * SAK are read from the tag objects without that step. Once the link is taken, the reader stays
 * closed until its own connect is called again.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * MIFARE Classic operations over Android's MifareClassic technology; the NFC controller does the
 * Crypto-1 part. Android connects one technology of a tag at a time, so each operation first takes
 * the connection over from the library's reader when that one holds it.
 */
public class MFClassic implements IMFClassic {
    private final MifareClassic classic;
    /**
     * This reader is closed whenever this class needs the link, and getReader hands out the same
     * instance.
     */
    private final IReader reader;

    /**
     * @param classic the tag's MifareClassic technology
     * @param reader  the library's reader of the same tag
     */
    public MFClassic(MifareClassic classic, IReader reader) {
        this.classic = classic;
        this.reader = reader;
    }

    /**
     * Reconnects classic when the reader holds the link or classic is not yet connected. When
     * classic alone is already connected, nothing is closed or reopened, so repeated calls add no
     * extra connect.
     */
    private MifareClassic connected() throws IOException {
        if (reader.isConnected() || !classic.isConnected()) {
            reader.close();
            classic.connect();
        }
        return classic;
    }

    /**
     * Lets void card calls and calls that return a value share run's connection and error
     * handling; the void calls return null.
     */
    private interface Operation<T> {
        T run(MifareClassic classic) throws IOException;
    }

    private <T> T run(Operation<T> operation) {
        try {
            return operation.run(connected());
        } catch (IOException e) {
            // Keeps the IOException as the cause, so callers can still see the platform's reason.
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    private void authenticate(int sectorNumber, byte[] key, boolean keyA) {
        boolean done = run(c -> keyA ? c.authenticateSectorWithKeyA(sectorNumber, key)
                : c.authenticateSectorWithKeyB(sectorNumber, key));
        // The platform reports a wrong key as false rather than as an exception, so the refusal is
        // turned into one here.
        if (!done) {
            throw new PICCException("Authentication of sector " + sectorNumber + " failed");
        }
    }

    @Override
    public boolean isFNUID(byte[] uid) {
        throw new NotSupportedException("isFNUID");
    }

    @Override
    public boolean isRandomUID(byte[] uid) {
        throw new NotSupportedException("isRandomUID");
    }

    /**
     * Geometry comes from the MifareClassic object itself and does not call connected, so it never
     * takes the link from the reader.
     */
    @Override
    public int getSectorCount() {
        return classic.getSectorCount();
    }

    @Override
    public int getBlockCount() {
        return classic.getBlockCount();
    }

    @Override
    public int getBlockCountInSector(int sectorNumber) {
        return classic.getBlockCountInSector(sectorNumber);
    }

    @Override
    public int blockToSector(int blockNumber) {
        return classic.blockToSector(blockNumber);
    }

    @Override
    public int sectorToBlock(int sectorNumber) {
        return classic.sectorToBlock(sectorNumber);
    }

    @Override
    public void authenticateSectorWithKeyA(int sectorNumber, byte[] key) {
        authenticate(sectorNumber, key, true);
    }

    @Override
    public void authenticateSectorWithKeyB(int sectorNumber, byte[] key) {
        authenticate(sectorNumber, key, false);
    }

    @Override
    public byte[] readBlock(int blockNumber) {
        return run(c -> c.readBlock(blockNumber));
    }

    @Override
    public void writeBlock(int blockNumber, byte[] data) {
        run(c -> {
            c.writeBlock(blockNumber, data);
            return null;
        });
    }

    /**
     * Increment, decrement and restore work on the card's transfer buffer; a transfer(blockNumber)
     * must follow to store the result in a value block.
     */
    @Override
    public void increment(int blockNumber, int value) {
        run(c -> {
            c.increment(blockNumber, value);
            return null;
        });
    }

    @Override
    public void decrement(int blockNumber, int value) {
        run(c -> {
            c.decrement(blockNumber, value);
            return null;
        });
    }

    @Override
    public void transfer(int blockNumber) {
        run(c -> {
            c.transfer(blockNumber);
            return null;
        });
    }

    @Override
    public void restore(int blockNumber) {
        run(c -> {
            c.restore(blockNumber);
            return null;
        });
    }

    @Override
    public byte[] transceive(byte[] data) {
        return run(c -> c.transceive(data));
    }

    @Override
    public int getMaxTransceiveLength() {
        return classic.getMaxTransceiveLength();
    }

    @Override
    public void setAuthConfig(int blockNumber, byte[] key, byte[] keyType, byte[] permissions) {
        throw new NotSupportedException("setAuthConfig");
    }

    @Override
    public void personalizedUid(byte uidLength) {
        throw new NotSupportedException("personalizedUid");
    }

    @Override
    public String getDeliveryType() {
        throw new NotSupportedException("getDeliveryType");
    }

    @Override
    public int getTotalMemory() {
        return classic.getSize();
    }

    @Override
    public byte[] getUID() {
        return classic.getTag().getId();
    }

    /** The UID the manufacturer wrote at the start of block 0; sector 0 must be authenticated. */
    @Override
    public byte[] getManufacturerUID() {
        // Keeps only as many bytes as the UID has. With a 4-byte UID, that is the first 4 of the
        // 16 bytes of block 0.
        return Arrays.copyOf(readBlock(0), getUID().length);
    }

    /** NXP's manufacturer code (ISO/IEC 7816-6) in the first byte of a 7-byte UID. */
    @Override
    public boolean isNXP() {
        byte[] uid = getUID();
        // Any other length, such as a 4-byte UID, gives false.
        return uid.length == 7 && uid[0] == 0x04;
    }

    @Override
    public byte[] getATQA() {
        // ATQA and SAK come from the tag's NfcA view, not from the MifareClassic connection.
        return NfcA.get(classic.getTag()).getAtqa();
    }

    @Override
    public short getSAK() {
        return NfcA.get(classic.getTag()).getSak();
    }

    /** Block 0, the manufacturer block; sector 0 must be authenticated. */
    @Override
    public byte[] getManufacturerData() {
        return readBlock(0);
    }

    @Override
    public CardDetails getCardDetails() {
        throw new NotSupportedException("getCardDetails");
    }

    @Override
    public IReader getReader() {
        return reader;
    }
}
