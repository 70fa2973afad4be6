package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.IApduHandler;

import java.util.Arrays;

/**
 * Sends one APDU through the APDU handler of the card's modules and splits the answer into data
 * and status word.
 */
class MIFAREPrimeAPDUHandler {
    /**
     * The handler is static, so every instance shares the one set by the controller's start. A
     * transceive before it is set fails with a NullPointerException.
     */
    private static IApduHandler apduHandler;

    static void setApduHandler(IApduHandler handler) {
        apduHandler = handler;
    }

    public ResponseAPDU transceive(CommandAPDU apdu) {
        byte[] answer = apduHandler.apduExchange(apdu.getBytes());
        // At least the two status word bytes are needed.
        if (answer == null || answer.length < 2) {
            throw new InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        // An answer with only a status word gives null data, not an empty array.
        byte[] data = answer.length > 2 ? Arrays.copyOf(answer, answer.length - 2) : null;
        return new ResponseAPDU(data, answer[answer.length - 2], answer[answer.length - 1]);
    }
}
