package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.NotSupportedException;

/**
 * Adds the SDM part of NTAG424DNA file settings to a ChangeFileSettings payload. The SDM settings
 * come with the NTAG424DNA card (issue #7): until then it refuses.
 */
final class NTAG424DNAFileSettingsHelper {

    private NTAG424DNAFileSettingsHelper() {
    }

    static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] fileSettings, MFPDESFireFile.FileSettings settings) {
        throw new NotSupportedException(Error.COMMAND_NOT_SUPPORTED);
    }
}
