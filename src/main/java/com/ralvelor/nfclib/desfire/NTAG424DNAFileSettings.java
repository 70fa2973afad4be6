package com.ralvelor.nfclib.desfire;

/**
 * File settings of an NTAG424DNA file. Its secure dynamic messaging (SDM) settings come with the
 * NTAG424DNA card (issue #7); until then it carries the settings every file has.
 */
public class NTAG424DNAFileSettings extends MFPDESFireFile.FileSettings {

    public NTAG424DNAFileSettings(MFPDESFireFile.FileType fileType, MFPCard.CommunicationMode communicationMode,
                            byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        super(fileType, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }
}
