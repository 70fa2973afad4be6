package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Implementation of NFC Reader using android framework API's for NfcV (ISO 15693) technology.
 * */
public class NfcVReader implements IReader {
    private final NfcV nfcV;
    private ProtocolDetails protocolDetails = null;

    public NfcVReader(NfcV nfcV){
        this.nfcV = nfcV;
    }

    @Override
    public void connect() {
        try {
            nfcV.connect();
        } catch (IOException e) {
            // The IOException becomes the library's unchecked exception, keeping only its message.
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            nfcV.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcV.isConnected();
    }

    /** NfcV keeps no timeout of its own: the platform's default applies. */
    @Override
    public long getTimeout() {
        // Always 0, whatever setTimeout was given.
        return 0;
    }

    /**
     * Ignored, because NfcV has no timeout to set.
     */
    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public byte[] transceive(byte[] cmdBytes) {
        try {
            return nfcV.transceive(cmdBytes);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    /** The UID as the tag gives it (least significant byte first) and the transceive limit. */
    @Override
    public ProtocolDetails getProtocolDetails() {
        // Built on the first call and cached. Every later call returns the same object, with its
        // public fields.
        if(protocolDetails == null) {
            protocolDetails = new ProtocolDetails();
            // The ATQA, SAK and historical bytes stay at their defaults (null and 0) for NfcV.
            protocolDetails.uid = nfcV.getTag().getId();
            protocolDetails.maxTransceiveLength = nfcV.getMaxTransceiveLength();
        }
        return protocolDetails;
    }
}
