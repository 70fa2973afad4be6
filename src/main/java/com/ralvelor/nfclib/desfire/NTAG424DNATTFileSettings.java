package com.ralvelor.nfclib.desfire;

/**
 * File settings of an NTAG 424 DNA TT file: those of NTAG 424 DNA, secure dynamic messaging (SDM)
 * included.
 */
public class NTAG424DNATTFileSettings extends NTAG424DNAFileSettings {

    public NTAG424DNATTFileSettings(MFPDESFireFile.FileType fileType, MFPCard.CommunicationMode communicationMode,
                            byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        super(fileType, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    /** The settings of the answer to GetFileSettings. */
    NTAG424DNATTFileSettings(byte[] data) {
        // The answer is parsed exactly as for NTAG 424 DNA. The TT type only lets
        // NTAG424DNATTImpl.readData accept it.
        super(data);
    }
}
