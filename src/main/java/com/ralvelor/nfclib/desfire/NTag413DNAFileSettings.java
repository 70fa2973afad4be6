/*
 * Settings are built in two stages: getInstance fixes the SDM flag, the four access rights and the
 * communication mode, which stay final, and then the file type, size, mirroring flags, SDM keys
 * and offsets are filled in through package-private setters. Code outside the package can only
 * read them. Any field whose setter never runs keeps its Java default: a null file type, size 0,
 * false flags, key byte 0 and offset 0.
 */
package com.ralvelor.nfclib.desfire;

/**
 * File settings of an NTAG 413 DNA file as NTag413DNAFileSettingHelper reads them from the answer to
 * GetFileSettings: file type, communication mode, access rights (a key number, 0xE free, 0xF never),
 * size, and the secure dynamic messaging (SDM) settings: UID and SDM read counter mirroring (with
 * plain PICC data mirroring), the keys for reading the counter and the file, and the offsets.
 */
public class NTag413DNAFileSettings {
    private final boolean sdmEnabled;
    private final byte readAccess;
    private final byte writeAccess;
    private final byte readWriteAccess;
    private final byte changeAccess;
    private final INTag413DNA.CommunicationMode communicationMode;
    /**
     * Not final because it is set after construction; null until setFileType runs.
     */
    private INTag413DNA.FileType fileType;
    private int fileSize;
    private boolean vcuidMirroring;
    private boolean readNfcCounter;
    private boolean piccDataMirroring;
    /**
     * Defaults to 0 when enableSDMCounterReadWithKey is not called, the same byte as key number 0.
     */
    private byte sdmCounterReadKey;
    private byte sdmFileReadKey;
    /**
     * Each offset stays 0 unless its setter runs, which reads the same as an offset at the very
     * start of the file.
     */
    private int uidOffset;
    private int nfcCtrOffset;
    private int macInputOffset;
    private int macOffset;

    /**
     * Private, so every instance comes from getInstance and starts with only the final fields set.
     */
    private NTag413DNAFileSettings(boolean sdmEnabled, byte readAccess, byte writeAccess, byte readWriteAccess,
                                   byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        this.sdmEnabled = sdmEnabled;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.changeAccess = changeAccess;
        this.communicationMode = communicationMode;
    }

    static NTag413DNAFileSettings getInstance(boolean sdmEnabled, byte readAccess, byte writeAccess,
                                              byte readWriteAccess, byte changeAccess,
                                              INTag413DNA.CommunicationMode communicationMode) {
        return new NTag413DNAFileSettings(sdmEnabled, readAccess, writeAccess, readWriteAccess, changeAccess,
                communicationMode);
    }

    public boolean isSdmEnabled() {
        return sdmEnabled;
    }

    public byte getReadAccess() {
        return readAccess;
    }

    public byte getWriteAccess() {
        return writeAccess;
    }

    public byte getReadWriteAccess() {
        return readWriteAccess;
    }

    public byte getChangeAccess() {
        return changeAccess;
    }

    public INTag413DNA.CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public INTag413DNA.FileType getFileType() {
        return fileType;
    }

    /**
     * Package-private setters: only code in this package can change these fields once the object
     * exists.
     */
    void setFileType(INTag413DNA.FileType fileType) {
        this.fileType = fileType;
    }

    public int getFileSize() {
        return fileSize;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isEnableVCUIDMirroring() {
        return vcuidMirroring;
    }

    void enableVCUIDMirroring(boolean enable) {
        vcuidMirroring = enable;
    }

    public boolean isEnableReadNfcCounter() {
        return readNfcCounter;
    }

    void enableReadNfcCounter(boolean enable) {
        readNfcCounter = enable;
    }

    public boolean isPICCDataMirroringEnable() {
        return piccDataMirroring;
    }

    void enablePICCDataMirroring(boolean enable) {
        piccDataMirroring = enable;
    }

    /**
     * Despite the getEnable prefix this returns the key number byte set by
     * enableSDMCounterReadWithKey, not a flag.
     */
    public byte getEnableSDMCounterReadWithKey() {
        return sdmCounterReadKey;
    }

    void enableSDMCounterReadWithKey(byte keyNo) {
        sdmCounterReadKey = keyNo;
    }

    /**
     * Likewise returns the key number byte for reading the file, 0 if it was never set.
     */
    public byte getEnableSDMFileReadWithKey() {
        return sdmFileReadKey;
    }

    void enableSDMFileReadWithKey(byte keyNo) {
        sdmFileReadKey = keyNo;
    }

    public int getUIDOffset() {
        return uidOffset;
    }

    void setUIDOffset(int uidOffset) {
        this.uidOffset = uidOffset;
    }

    public int getNfcCtrOffset() {
        return nfcCtrOffset;
    }

    void setNfcCtrOffset(int nfcCtrOffset) {
        this.nfcCtrOffset = nfcCtrOffset;
    }

    public int getMacInputOffset() {
        return macInputOffset;
    }

    void setMacInputOffset(int macInputOffset) {
        this.macInputOffset = macInputOffset;
    }

    public int getMacOffset() {
        return macOffset;
    }

    void setMacOffset(int macOffset) {
        this.macOffset = macOffset;
    }
}
