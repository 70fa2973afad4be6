package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.PICCException;

import java.util.Arrays;

/**
 * An ISO 15693 response: the flags byte, then the data, or the error code when the error flag
 * (0x01) is set. The status of a refused command holds its command code and the error code.
 */
final class ApduResult {
    /** ISO 15693 error code "unknown error", taken when the card gives no error code. */
    private static final byte UNKNOWN_ERROR = 0x0F;
    private final byte[] data;
    private final int status;

    private ApduResult(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }

    /**
     * A null or empty response counts as a refusal. The status puts the command code (byte 1 of
     * the request, after the flags) in the high byte and the error code in the low byte. For
     * example, command 0x21 with error 0x12 gives 0x2112.
     */
    static ApduResult parse(byte[] response, ApduCommand sent) {
        if (response != null && response.length > 0 && (response[0] & 0x01) == 0) {
            // The flags byte is dropped; the data starts at index 1.
            return new ApduResult(Arrays.copyOfRange(response, 1, response.length), 0);
        }
        // When the error flag is set but no code byte follows, UNKNOWN_ERROR is used.
        byte error = response != null && response.length > 1 ? response[1] : UNKNOWN_ERROR;
        return new ApduResult(new byte[0], (sent.toBytes()[1] & 0xFF) << 8 | (error & 0xFF));
    }

    boolean isSuccess() {
        return status == 0;
    }

    int getStatus() {
        return status;
    }

    byte[] getData() {
        return data;
    }

    /** Turns the error code of a refused command into the library's exception. */
    static void throwError(int status) {
        // Splits the status back into its command code and error code.
        throw new PICCException(String.format("ICODE command 0x%02X: error code 0x%02X", status >> 8, status & 0xFF));
    }
}
