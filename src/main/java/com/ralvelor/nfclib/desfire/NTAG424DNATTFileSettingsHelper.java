package com.ralvelor.nfclib.desfire;

/**
 * Adds the SDM part of NTAG 424 DNA TT file settings to a ChangeFileSettings payload: the same as
 * that of NTAG 424 DNA.
 */
final class NTAG424DNATTFileSettingsHelper {

    private NTAG424DNATTFileSettingsHelper() {
    }

    static byte[] generateFileSettingBitMapForNTAG424DNATT(byte[] fileSettings, MFPDESFireFile.FileSettings settings) {
        // Both card types get the same payload. The settings must be NTAG424DNAFileSettings or a
        // subclass.
        return NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(fileSettings, settings);
    }
}
