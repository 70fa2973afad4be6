/*
 * Extends the INTag213215216 operations for a tag that can write and lock a signature, place and
 * enable data mirroring, limit the NFC counter, and program, lock or block the locking of a SUN
 * CMAC key. verifySunCmac checks a SUN CMAC against a UID and NFC counter.
 */
package com.ralvelor.nfclib.ntag;

public interface INTAG223DNA extends INTag213215216{
    
    public void writeSignature(byte[] signature);
    
    /**
     * The lock type is the enum nested in NTAG223DNA.
     */
    public void lockSignature(NTAG223DNA.LockSignatureType signaturetype);
    
    /**
     * Redeclared from the parent interface with the same signature, so implementers see it next to
     * the mirror getters.
     */
    @Override
    public void setMirrorPage(int mirrorPageNum);
    
    public byte getMirrorPage();
    
    public void setMirrorByte(int mirrorType);
    
    public int getMirrorByte();
    
    public void enableMirroring(boolean isAsciiMirrorEnabled);

    public void setNfcCounterLimit(byte[] counterLimit);
    
    public boolean isSUNCmacKeyLocked();
    
    public boolean isLockingOfSUNCmacKeyIsBlocked();

	public void lockSUNCmacKey();

    public boolean verifySunCmac(byte[] uid, byte[] nfcCounter, byte[] sunCmac);
    
    public void blockLockingOfSUNCmacKey();
    
    public void programSunCmacKey(byte[] sunCmacKey);
    
    public void setNegativePwdLimit(int limit);

 }
