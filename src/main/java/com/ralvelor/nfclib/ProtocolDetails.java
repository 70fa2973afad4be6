package com.ralvelor.nfclib;

/**
 * Anti-collision and protocol data of the tag in the field.
 */
public class ProtocolDetails {
    /**
     * Public mutable fields. A reader may hand out one cached instance, so changes are seen by
     * every caller.
     */
    public byte[] uid;
    public byte[] atqa;
    public short sak;
    public byte[] historicalBytes;
    public int maxTransceiveLength;
}
