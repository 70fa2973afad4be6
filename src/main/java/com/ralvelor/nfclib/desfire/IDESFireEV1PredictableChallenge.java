package com.ralvelor.nfclib.desfire;

/**
 * A DESFire EV1 card whose challenges follow its authentication counter: the caller keeps the
 * counter, which each authentication moves on.
 */
public interface IDESFireEV1PredictableChallenge extends IDESFireEV1 {
    void setVCUID(byte[] vCUID);

    void setAID(byte[] aid);

    /**
     * Read this after each authentication to keep the caller's copy current, since every
     * authentication moves it on.
     */
    byte[] getAuthenticationCounter();

    /** @param counter three bytes, least significant first */
    void setAuthenticationCounter(byte[] counter);
}
