package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

/**
 * Refusals of DESFire answers.
 */
final class DESFireUtil {
    private DESFireUtil() {
    }

    /** An error status ends in PICCException; an answer of the wrong length or status otherwise. */
    static void invalidResponse(DESFireResponse response) {
        // An error status throws here first, so the length exception covers only non-error
        // statuses.
        Error.checkForISO7816Error(response.getSW1SW2());
        throw new InvalidResponseLengthException(Error.INVALID_RESPONSE_RECEIVED);
    }
}
