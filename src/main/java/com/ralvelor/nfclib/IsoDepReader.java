/*
 * Adapts an Android IsoDep connection to the library's IReader interface, forwarding connect,
 * close, timeout and transceive calls and turning each IOException into an NxpNfcLibException.
 * IsoDep has no ATQA or SAK accessors, so the caller passes them in and getProtocolDetails bundles
 * them with values read from the tag.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Implementation of NFC Reader using android framework API's for ISODEP technology.
 * */
public class IsoDepReader implements IReader {
    /**
     * Stored as given and only read when getProtocolDetails first builds its result.
     */
    private byte[] atqa = null;
    private short sak = -1;
    private IsoDep isoDep = null;
    private ProtocolDetails protocolDetails = null;

    public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak){
        this.isoDep = isoDep;
        this.atqa = atqa;
        this.sak = sak;
    }

    @Override
    public void connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            // Unlike close and transceive, keeps the IOException as the cause as well as its
            // message.
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return isoDep.isConnected();
    }

    @Override
    public long getTimeout() {
        return isoDep.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        // The long is narrowed to int, so only values within int range pass through unchanged; for
        // example 3000 stays 3000.
        isoDep.setTimeout((int)timeout);
    }

    @Override
    public byte[] transceive(byte[] cmdBytes) {
        try {
            return isoDep.transceive(cmdBytes);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        // Built once and cached, so later calls return the same object.
        if(protocolDetails == null) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.atqa = atqa;
            protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
            protocolDetails.uid = isoDep.getTag().getId();
            protocolDetails.maxTransceiveLength = isoDep.getMaxTransceiveLength();
            protocolDetails.sak = sak;
        }
        return protocolDetails;
    }
}
