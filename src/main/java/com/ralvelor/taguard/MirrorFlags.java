/*
 * Holds seven on/off mirror switches and two key settings as plain mutable state that callers
 * write through setters and read back through getters. No field is derived from another, no setter
 * checks its input, and fields are read and written without synchronization.
 */
package com.ralvelor.taguard;

public class MirrorFlags {

    /**
     * Each of the seven boolean flags starts false, so a new instance has every mirror switch off
     * until a setter turns it on.
     */
    private boolean uidMirror = false;
    private boolean counterMirror = false;
    private boolean ttMessageMirror = false;
    private boolean cmacMirror = false;
    private boolean ttStatusMirror = false;
    private boolean piccDataMirror = false;
    private boolean encryptedFileDataMirror = false;

    /**
     * Both key settings start as one-character strings, "E" and "0"; the setters replace them with
     * any string, null or empty included, without checking length or format.
     */
    private String sdmCounterReadKey ="E";
    private String sdmFileReadKey ="0";

    public boolean isUidMirrorEnabled() {
        return uidMirror;
    }

    public void setUidMirror(boolean uidMirror) {
        this.uidMirror = uidMirror;
    }

    public boolean isCounterMirrorEnabled() {
        return counterMirror;
    }

    public void setCounterMirror(boolean counterMirror) {
        this.counterMirror = counterMirror;
    }

    public boolean isTtMessageMirrorEnabled() {
        return ttMessageMirror;
    }

    public void setTtMessageMirror(boolean ttMessageMirror) {
        this.ttMessageMirror = ttMessageMirror;
    }

    public boolean isCmacMirrorEnabled() {
        return cmacMirror;
    }

    public void setCmacMirror(boolean cmacMirror) {
        this.cmacMirror = cmacMirror;
    }

    public String getSdmCounterReadKey() {
        return sdmCounterReadKey;
    }

    public void setSdmCounterReadKey(String sdmCounterReadKey) {
        this.sdmCounterReadKey = sdmCounterReadKey;
    }

    public String getSdmFileReadKey() {
        return sdmFileReadKey;
    }

    public void setSdmFileReadKey(String sdmFileReadKey) {
        this.sdmFileReadKey = sdmFileReadKey;
    }

    /**
     * The three getters from here on drop the "Enabled" suffix used above, so search for both name
     * forms when tracing callers.
     */
    public boolean isTtStatusMirror() {
        return ttStatusMirror;
    }

    public void setTtStatusMirror(boolean ttStatusMirror) {
        this.ttStatusMirror = ttStatusMirror;
    }

    public boolean isPiccDataMirror() {
        return piccDataMirror;
    }

    public void setPiccDataMirror(boolean piccDataMirror) {
        this.piccDataMirror = piccDataMirror;
    }

    public boolean isEncryptedFileDataMirror() {
        return encryptedFileDataMirror;
    }

    public void setEncryptedFileDataMirror(boolean encryptedFileDataMirror) {
        this.encryptedFileDataMirror = encryptedFileDataMirror;
    }
}
