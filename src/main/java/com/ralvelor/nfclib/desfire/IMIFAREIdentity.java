/*
 * Declares the commands of a MIFARE identity card application. Selecting the application returns
 * its FCI. Other commands cover authentication, issuing, writing and reading offline transactions,
 * reading a secure token, selecting a virtual card and computing validation attributes. Two nested
 * value classes carry data: IssueTransactionParams bundles the transaction inputs, and CardDetails
 * holds version and ISO14443 data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;
import java.util.List;

public interface IMIFAREIdentity extends ICard {
   
    public byte[] selectMIFAREIdentityAppAndReturnFCI();
   
    public byte[] commitTransaction();
    public byte[] commitTranscation();
    public void authenticate(int keyNo,IKeyData key);
    public byte[] readMIFARESecureToken(IKeyData vctPrBrNoKey, int scCtrSKCNo, int scCtrSKCSubACONo);
    public void writeOfflineTransaction(IssueTransactionParams tParams);
    
    /**
     * Passed to writeOfflineTransaction, issueTransaction and
     * getMIFAREIdentityValidationAttributes.
     */
    public static class IssueTransactionParams {
    	private final byte[] posId;
    	private final byte[] unixTime;
    	private final byte[] gpsCoordinates;
    	private final byte[] transactionSummary;
    	public IssueTransactionParams(byte[] posId, byte[] unixTime,  
    							byte[] gpsCoordinates, byte[] transactionSummary) {
    		// Each array is copied, so later changes to the caller's arrays do not reach this
    		// object. A null argument throws NullPointerException when .length is read.
    		this.posId=Arrays.copyOfRange(posId,0,posId.length);
    		this.unixTime=Arrays.copyOfRange(unixTime,0,unixTime.length);
    		this.gpsCoordinates=Arrays.copyOfRange(gpsCoordinates,0,gpsCoordinates.length);
    		this.transactionSummary=Arrays.copyOfRange(transactionSummary,0,transactionSummary.length);
    		
    		
    	}
    	/**
    	 * The getters return the stored arrays themselves, not copies.
    	 */
    	public byte[] getPosId() {
    		return posId;
    	}
    	public byte[] getUnixTime() {
    		return unixTime;
    	}
    	public byte[] getGpsCoordinates() {
    		return gpsCoordinates;
    	}
    	public byte[] getTransactionSummary() {
    		return transactionSummary;
    	}
    	
    }
 
    public byte[] issueTransaction(IssueTransactionParams tParams);
    public List<byte[]> readOfflineTransaction();
    
    public CardDetails getCardDetails() ;
    /**
     * All fields are public and mutable with no checks; the no-arg constructor leaves the
     * defaults: -1 for ints, empty strings and null arrays.
     */
    public static class CardDetails {

        public int vendorID = -1;
        public String cardName = "";
        public String deliveryType = "";
        public byte[] uid = null;
        public int maxTranscieveLength = -1;
        public int totalMemory = -1;
        public int majorVersion = -1;
        public int minorVersion = -1;
        // ISO14443
        public byte[] atqa = null;
        /**
         * A short holds SAK values 0 to 255 without the sign wrap a byte would give above 127.
         */
        public short sak = 0;
        public byte[] historicalBytes = null;

        public CardDetails() {
        }
    }
    public byte[] getApplicationUID(IKeyData authkey);
    public byte[] selectVirtualCard(byte[] mcaid,IKeyData masterCAKey,IKeyData appCAKey);
    public IReader getReader();
    public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams tParams,IKeyData sctrKey, IKeyData sctrAdditionalKey,int truncationLength, int paddingMethod);
}
