package com.ralvelor.nfclib.desfire;

/**
 * Secure messaging of a session: protects each command and checks and opens each response.
 */
interface IMFPSecureMessagingType {
    MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU apdu);

    /**
     * The command as sent comes in with the card's answer, and the opened answer comes back.
     */
    ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU apdu, ResponseAPDU response);
}
