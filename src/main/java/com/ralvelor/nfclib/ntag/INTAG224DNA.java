/*
 * Extends the INTag213215216 operations for a tag with an AES key next to the SUN CMAC key. It
 * adds authentication with an IKeyData for a chosen NTAGKeyType, key programming and locking,
 * blocking further key locks, a negative AES limit, and switches for AES protection, including
 * read and write access. isAesAuthenticated reports the authentication state.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface INTAG224DNA extends INTag213215216{
    
    public void writeSignature(byte[] signature);
    
    /**
     * Uses the lock type enum nested in NTAG223DNA, the same one INTAG223DNA uses.
     */
    public void lockSignature(NTAG223DNA.LockSignatureType signaturetype);
    
    @Override
    public void setMirrorPage(int mirrorPageNum);
    
    public byte getMirrorPage();
    
    public void setMirrorByte(int mirrorType);
    
    public int getMirrorByte();
    
    public void enableMirroring(boolean isAsciiMirrorEnabled);

    public void setNfcCounterLimit(byte[] counterLimit);
    
    public boolean isSUNCmacKeyLocked();
    
    public boolean isAESKeyLocked();
    
    public boolean isLockingOfSUNCmacAndAESKeyIsBlocked();

	public void lockSUNCmacKey();
	
	public void lockAESKey();

	/**
	 * The key slot is chosen by NTAGKeyType, the same type programKey takes.
	 */
	public void authenticate(IKeyData keyData, NTAGKeyType nKeyNo);

    public boolean verifySunCmac(byte[] uid, byte[] nfcCounter, byte[] sunCmac);

    public void blockLockingOfSUNCmacAndAESKeys();
    
    public void programKey(NTAGKeyType keyNo, byte[] nkey);
    
    public void setNegativeAESLimit(int limit);
    
    public void enableAesProtection(boolean isAEScrEnabled, int mirrorCtrlNfcCntr);
    
    public boolean isAesAuthenticated();
     
    public void setAESProtectionForReadWriteAccess(boolean isAEScrRwEnabled);

 }
