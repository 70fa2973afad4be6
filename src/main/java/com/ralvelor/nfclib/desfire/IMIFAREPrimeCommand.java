package com.ralvelor.nfclib.desfire;

/**
 * A command that MIFAREPrimeCommandController runs: it builds its APDU, names the communication
 * modes of command and response, and reads the card's answer.
 */
interface IMIFAREPrimeCommand {
    MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format);

    /**
     * DESFireNativeCommand answers false and runs with or without a session.
     */
    boolean isAuthenticationRequired();

    /** @param authenticated whether a session is authenticated */
    MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated);

    /** @param authenticated whether a session is authenticated */
    MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated);

    void handleResponse(ResponseAPDU response);

    Object returnResponse();

    /**
     * DESFireNativeCommand sets this after its single answer.
     */
    boolean isExecutionOver();
}
