package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Map;

/**
 * Interface for Ev1Sl1
 */
public interface IPlusEV1SL1 extends IPlusSL1 {

    /*
     * Proximity check
     */
    public void proximityCheck(IKeyData keyData, int rndC);

    /**
     * To get the IPlusEV1SL3 Interface
     * @return IPlusEV1SL3 virtual interface of card
     */
    public IPlusEV1SL3 getSL3SectorHelper();

    /**
     * Switches the given sector to SL1/SL3 mixed mode.
     * @param keyAid key A data
     * @param secNo sector number
     * @param keyBid key B data
     */
    public void sectorSwitchToSL1SL3Mix(IKeyData keyAid, int secNo, IKeyData keyBid);

    /**
     * Switches the listed sectors to SL1/SL3 mixed mode.
     * @param keyAid key A data
     * @param BkeyList sectors with their sector specific Key B
     */
    public void sectorSwitchToSL1SL3Mix(IKeyData keyAid, Map<Integer, IKeyData> BkeyList);

    /**
     * Switches the given sector to SL3.
     * @param keyAid key A data
     * @param secNo sector number
     * @param keyBID key B data
     */
    public void sectorSwitchToSL3(IKeyData keyAid, int secNo, IKeyData keyBID);

    /**  
     * Switches the listed sectors to SL3.
     * @param keyAid key A data
     * @param BkeyList sectors with their sector specific Key B
     */
    public void sectorSwitchToSL3(IKeyData keyAid, Map<Integer, IKeyData> BkeyList);

    /**
     * Activate the layer4. 
     * @return the response as byte array.
     */
    public byte[] activateLayer4();

    /**
     * Selects the specified application.
     * @param appName application name
     * @param keyData authentication key data
     */
    public void isoSelect(byte[] appName, IKeyData keyData);

    /**
     * External authentication.
     * @param keyData authentication key data
     */
    public void isoExternalAuthenticate(IKeyData keyData);

    /**
     * To enable Layer4 activation.
     */
    public void enableLayer4Activation();
 
    /**
     * To disable Layer4 activation.
     */
    public void disableLayer4Activation();
    
    /**
     * This api gets the version information of the card 
     * @return byte array containing the version information
     */
    public byte[] getVersion();
   

}
