package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.NotSupportedException;

/**
 * Adds the SDM part of NTAG424DNATT file settings to a ChangeFileSettings payload. The SDM settings
 * come with the NTAG424DNATT card (issue #7): until then it refuses.
 */
final class NTAG424DNATTFileSettingsHelper {

    private NTAG424DNATTFileSettingsHelper() {
    }

    static byte[] generateFileSettingBitMapForNTAG424DNATT(byte[] fileSettings, MFPDESFireFile.FileSettings settings) {
        throw new NotSupportedException(Error.COMMAND_NOT_SUPPORTED);
    }
}
