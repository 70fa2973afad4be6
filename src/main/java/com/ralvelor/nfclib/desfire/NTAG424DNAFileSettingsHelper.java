package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Adds the SDM part of NTAG 424 DNA file settings to a ChangeFileSettings payload (file option and
 * access rights): the SDM flag of the file option, then SDMOptions, SDMAccessRights and the offsets
 * they call for, each in three bytes, least significant first. Settings with SDM off leave it as it is.
 */
final class NTAG424DNAFileSettingsHelper {

    private NTAG424DNAFileSettingsHelper() {
    }

    static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] fileSettings, MFPDESFireFile.FileSettings settings) {
        // The cast fails with ClassCastException for settings of any other type.
        NTAG424DNAFileSettings sdmSettings = (NTAG424DNAFileSettings) settings;
        if (!sdmSettings.isSDMEnabled()) {
            return fileSettings;
        }
        IUtility utility = CustomModules.getUtility();
        // This sets the SDM flag in the caller's array itself, before appending.
        fileSettings[0] |= 0x40;
        byte[] bitMap = utility.append(fileSettings, new byte[]{sdmSettings.getSDMOptions()}, sdmSettings.getSdmAccessRights());
        // The offsets go in the same order the NTAG424DNAFileSettings constructor reads them, so
        // settings read back match those written.
        boolean[] present = sdmSettings.presentOffsets();
        int[] offsets = sdmSettings.getSDMOffsets();
        for (int i = 0; i < present.length; i++) {
            if (present[i]) {
                bitMap = utility.append(bitMap, utility.intToBytes(offsets[i], 3));
            }
        }
        return bitMap;
    }
}
