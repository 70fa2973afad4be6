package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

/**
 * One technology-level connection to the tag. I/O errors are reported as NxpNfcLibException.
 */
public interface IReader {
    void connect();

    void close();

    boolean isConnected();

    long getTimeout();

    void setTimeout(long timeout);

    byte[] transceive(byte[] cmdBytes);

    /**
     * Holds the UID that ICodeFactory reads to tell the ICODE cards apart.
     */
    ProtocolDetails getProtocolDetails();
}
