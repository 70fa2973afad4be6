package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE Plus card in security level 1: the MIFARE Classic operations, the switch to security
 * level 3 and the originality check.
 */
public interface IPlusSL1 extends IPlus, IMFClassic {

    CardType getType();

    /**
     * Switches the card to security level 3 (AES authentication with the level 3 switch key).
     * @param keyData the level 3 switch key
     */
    void switchToSL3(IKeyData keyData);

    IPlus.SubType getPlusType();

    /**
     * AES authentication with the SL1 card authentication key.
     * @param keyData the key
     * @return true once the card proved it holds the key
     */
    boolean doOriginalityCheck(IKeyData keyData);

    /**
     * The keyless form; the form above takes the SL1 card authentication key from the caller.
     */
    boolean doOriginalityCheck();
}
