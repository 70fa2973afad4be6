package com.ralvelor.nfclib.plus;

/**
 * Interface for SL3 implementation of Card
 */

public interface IPlusEV1SL3 extends IPlusEV1, IPlusSL3 {
    

    /**
     * Commits the reader ID with the previous TMRI.
     * 
     * @param lenTMRIPrev length of TMRIPrev
     * @param TMRIPrev previous TMRI
     * @return the byte array
     */
    public byte[] commitReaderIDWithTMRIPrev(int lenTMRIPrev, byte[] TMRIPrev);
    
    /**
     * Commits the reader ID.
     * 
     * @param lenTMR length of TMR
     * @param TMR TMR data
     */
    public void commitReaderID(int lenTMR, byte[] TMR);
}
