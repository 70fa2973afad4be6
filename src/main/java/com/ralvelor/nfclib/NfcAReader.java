/*
 * Wraps an Android NfcA connection as an IReader, passing each call straight to NfcA and
 * rethrowing any IOException as an NxpNfcLibException that carries only its message. Unlike the
 * IsoDep reader, it reads ATQA and SAK from the tag technology itself.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Implementation of NFC Reader using android framework API's for NfcA technology.
 * */
public class NfcAReader implements IReader {
    private NfcA nfcA = null;
    private ProtocolDetails protocolDetails = null;

    public NfcAReader(NfcA nfcA){
        this.nfcA = nfcA;
    }

    @Override
    public void connect() {
        try {
            nfcA.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            nfcA.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcA.isConnected();
    }

    @Override
    public long getTimeout() {
        return nfcA.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        // Narrowed to int, so a timeout larger than Integer.MAX_VALUE does not arrive unchanged,
        // while 500 passes as 500.
        nfcA.setTimeout((int)timeout);
    }

    @Override
    public byte[] transceive(byte[] cmdBytes) {
        try {
            return nfcA.transceive(cmdBytes);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        // Filled on the first call and cached, so later calls skip the NfcA queries.
        if(protocolDetails == null) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.atqa = nfcA.getAtqa();
            protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
            // NfcA supplies no historical bytes, so callers must cope with null here.
            protocolDetails.historicalBytes = null;
            protocolDetails.uid = nfcA.getTag().getId();
            protocolDetails.sak = nfcA.getSak();
        }
        return protocolDetails;
    }
}
