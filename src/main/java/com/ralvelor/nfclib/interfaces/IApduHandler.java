package com.ralvelor.nfclib.interfaces;

/**
 * Sends a command to the card and returns its answer.
 */
public interface IApduHandler {
    /**
     * Each call is one command followed by one answer.
     */
    byte[] apduExchange(byte[] apduCmdArr);

    IReader getReader();
}
