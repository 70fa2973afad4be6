package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Redeclares proximityCheck for EV2 SL3 with the same signature as in EV1.
 */
public interface IPlusEV2SL3 extends IPlusEV1SL3 {
    /**
     * proximity check
     * 
     * @param keyData key data	
     * @param rndC rndC value
     */
    public void proximityCheck(IKeyData keyData, int rndC);


}
