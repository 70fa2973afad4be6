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

    /**
     * A byte file number widens to int with its sign, so 0x80 to 0xFF arrive negative and fail the
     * 0 to 31 check. The null settings check comes before the range checks.
     */
    static void validateReadDataParamsWithFileSettings(byte fileNumber, int offset, int length,
                                                       MFPDESFireFile.FileSettings fileSettings) {
        if (fileSettings == null) {
            throw new UsageException(Error.FILE_SETTINGS_CANNOT_BE_NULL);
        }
        validateFileOffsetAndLength(fileNumber, offset, length);
    }

    /**
     * A null mode is refused before the file number, offset and length are checked.
     */
    static void validateReadDataParams(MFPCard.CommunicationMode communicationMode, byte fileNumber, int offset,
                                       int length, int keyVersion) {
        if (communicationMode == null) {
            throw new UsageException(Error.COMM_MODE_CANNOT_BE_NULL);
        }
        validateFileOffsetAndLength(fileNumber, offset, length);
    }

    /** File numbers 0 to 31; offset and length fit the three bytes the commands carry them in. */
    static void validateFileOffsetAndLength(int fileNumber, int offset, int length) {
        // The upper bound 31 is the largest number a file may have here.
        if (fileNumber < 0 || fileNumber > 31) {
            throw new UsageException(Error.FILE_NUM_BTWN_0_TO_31);
        }
        // 0xFFFFFF (16,777,215) is the largest value that three bytes can hold.
        if (offset < 0 || offset > 0xFFFFFF) {
            throw new UsageException(Error.INVALID_OFFSET);
        }
        if (length < 0 || length > 0xFFFFFF) {
            throw new UsageException(Error.LENGTH_OUT_OF_RANGE);
        }
    }

    /**
     * The first file is renamed; the second only when its new number is set. New identifiers are two
     * bytes, and given for every renamed file or for none.
     */
    static void validateFileRenamingConfiguration(FileRenamingConfigurationStructure renaming) {
        if (renaming == null) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        // A second new number of 0xFF means there is no second file, and then neither of its
        // numbers is checked.
        boolean second = renaming.getSecondFileNewNumber() != (byte) 0xFF;
        // Only the file numbers are checked here; an offset and length of 0 always pass.
        validateFileOffsetAndLength(renaming.getFirstFileOldNumber(), 0, 0);
        validateFileOffsetAndLength(renaming.getFirstFileNewNumber(), 0, 0);
        if (second) {
            validateFileOffsetAndLength(renaming.getSecondFileOldNumber(), 0, 0);
            validateFileOffsetAndLength(renaming.getSecondFileNewNumber(), 0, 0);
        }
        byte[] firstId = renaming.getFirstFileNewID();
        byte[] secondId = renaming.getSecondFileNewID();
        // Both IDs null passes. A two-byte first ID with no second file passes whatever the second
        // ID is. A second ID without a first one throws.
        if ((firstId != null || secondId != null)
                && (firstId == null || firstId.length != 2 || second && (secondId == null || secondId.length != 2))) {
            throw new UsageException(Error.INVALID_FILEID_LENGTH);
        }
    }

    /** A value file's limits hold its value. */
    static void validateSetValueConfigParams(ValueFileConfigurationStructure configuration) {
        if (configuration == null) {
            throw new UsageException(Error.VALUE_FILE_CONFIG_NULL);
        }
        validateFileOffsetAndLength(configuration.getFileNumber(), 0, 0);
        // Equal limits are allowed; the value must then equal both.
        if (configuration.getLowerLimit() > configuration.getUpperLimit()) {
            throw new UsageException(Error.INVALID_LOWER_LIMIT);
        }
        if (configuration.getValue() < configuration.getLowerLimit() || configuration.getValue() > configuration.getUpperLimit()) {
            throw new UsageException(Error.INVALID_VALUE);
        }
    }

    /** The attempts and the duration go in two bytes each. */
    static void validateSetFailedAuthenticationParams(boolean isBlock, int attempts, int duration) {
        // Both the attempts and the duration range from 0 to 65535.
        if (attempts < 0 || attempts > 0xFFFF || duration < 0 || duration > 0xFFFF) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
    }

    /** MIFARE Classic blocks 0 to 255 (a 4 kB card). */
    static void validateBlockNumber(int blockNumber) {
        // 256 blocks, numbered 0 to 255.
        if (blockNumber < 0 || blockNumber > 255) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
    }

    /** Keys and access conditions of sector trailers are updated only with data blocks mapped. */
    static void validateUpdateKeyA(boolean mapDataBlocks) {
        validateMappedDataBlocks(mapDataBlocks);
    }

    static void validateUpdateAccessConditions(boolean mapDataBlocks) {
        validateMappedDataBlocks(mapDataBlocks);
    }

    static void validateUpdateKeyB(boolean mapDataBlocks) {
        validateMappedDataBlocks(mapDataBlocks);
    }

    /**
     * The three sector trailer updates share this single rule.
     */
    private static void validateMappedDataBlocks(boolean mapDataBlocks) {
        if (!mapDataBlocks) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
    }

    /** A restore source file is named only with the restore command enabled. */
    static void validateForRestoreSourceFileNo(boolean commandRestore) {
        if (!commandRestore) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
    }
}
