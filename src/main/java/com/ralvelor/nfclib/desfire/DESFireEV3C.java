package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * The DESFire EV3C card: EV3 with the EV3C file settings. The MIFARE Classic commands (mapping,
 * update restriction, licence MAC key, card state, kill, restore-transfer) and the licence MAC refuse
 * with NotSupportedException: neither the library's files nor the public data sheets give their
 * frames or computations.
 */
class DESFireEV3C extends DESFireEV3 implements IDESFireEV3C {

    DESFireEV3C(CustomModules customModules) {
        super(customModules);
    }

    @Override
    public DESFireEV3CFile.EV3CFileSettings getDESFireEV3CFileSettings(int fileNo) {
        // Every settings object that fileSettings builds is an EV3CFileSettings, so this cast
        // holds for each file type the card reports.
        return (DESFireEV3CFile.EV3CFileSettings) getDESFireEV3FileSettings(fileNo);
    }

    @Override
    public void createFile(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings) {
        // The cast picks the EV3 overload; without it, this call would resolve to the EV3C
        // overload.
        createFile(fileNo, null, (DESFireEV3File.EV3FileSettings) fileSettings);
    }

    @Override
    public void createFile(int fileNo, byte[] isoFileId, DESFireEV3CFile.EV3CFileSettings fileSettings) {
        // The cast picks DESFireEV3's createFile; without it, this method would call itself
        // without end.
        createFile(fileNo, isoFileId, (DESFireEV3File.EV3FileSettings) fileSettings);
    }

    @Override
    public void createMFCMapping(int fileNo, EV3CMFCMappingFileSettings settings, EV3CMFCMappingBlockSettings[] constraint,
                                 byte[] diversificationInputKeyA, byte[] diversificationInputKeyB) {
        throw notSupported();
    }

    @Override
    public void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] constraint, byte[] diversificationInputKeyA,
                                  byte[] diversificationInputKeyB) {
        throw notSupported();
    }

    @Override
    public void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] constraint, byte[] diversificationInputKeyA,
                                  byte[] diversificationInputKeyB) {
        throw notSupported();
    }

    /** The restrictions as their settings give them: block number and block option of each. */
    @Override
    public byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] restrictions) {
        // A null or empty list is refused; there is never an empty licence.
        if (restrictions == null || restrictions.length == 0) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        // Each restriction takes two bytes, so 3 restrictions give 6. The cast keeps the low 8
        // bits of the block number.
        byte[] license = new byte[2 * restrictions.length];
        for (int i = 0; i < restrictions.length; i++) {
            license[2 * i] = (byte) restrictions[i].getBlockNumber();
            license[2 * i + 1] = restrictions[i].getBlockOption();
        }
        return license;
    }

    @Override
    public byte[] computeMFCLicenseMAC(byte[] licenseData, byte[] cardUid, IKeyData cardSystemKey) {
        throw notSupported();
    }

    @Override
    public void enableMFCLicenseMACKey(byte[] cmac, byte[] cardSystemKey) {
        throw notSupported();
    }

    @Override
    public EV3CMFCState getMifareClassicCardState() {
        throw notSupported();
    }

    @Override
    public void restoreTransfer(int sourceFileNo, int destinationFileNo, boolean disconectCmd, boolean releaseCmd) {
        throw notSupported();
    }

    @Override
    public void changeToMFCStateKilled() {
        throw notSupported();
    }
}
