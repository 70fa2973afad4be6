package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Checks of the parameters a command is built with; a failed check throws UsageException.
 */
final class ParameterValidator {

    private ParameterValidator() {
    }

    /** Key numbers 0x0 to 0xD name keys. */
    static void validateGetKeyVersionKeyNumber(int keyNumber) {
        if (keyNumber < 0 || keyNumber > 0x0D) {
            throw new UsageException(Error.INVALID_KEY_NUMBER);
        }
    }

    static void validateReadDataParamsWithFileSettings(byte fileNumber, int offset, int length,
                                                       MFPDESFireFile.FileSettings fileSettings) {
        if (fileSettings == null) {
            throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
        }
        validateFileOffsetAndLength(fileNumber, offset, length);
    }

    static void validateReadDataParams(MFPCard.CommunicationMode communicationMode, byte fileNumber, int offset,
                                       int length, int keyVersion) {
        if (communicationMode == null) {
            throw new UsageException(Error.COMM_MODE_CANNOT_BE_NULL);
        }
        validateFileOffsetAndLength(fileNumber, offset, length);
    }

    /** File numbers 0 to 31; offset and length fit the three bytes the commands carry them in. */
    static void validateFileOffsetAndLength(int fileNumber, int offset, int length) {
        if (fileNumber < 0 || fileNumber > 31) {
            throw new UsageException(Error.FILE_NUM_BTWN_0_TO_31);
        }
        if (offset < 0 || offset > 0xFFFFFF) {
            throw new UsageException(Error.INVALID_OFFSET);
        }
        if (length < 0 || length > 0xFFFFFF) {
            throw new UsageException(Error.LENGTH_OUT_OF_RANGE);
        }
    }
}
