/*
 * Wraps an Android NdefMessage so callers deal in NdefRecordWrapper objects. The constructors
 * unwrap each NdefRecordWrapper to its NdefRecord, or they parse raw bytes. getRecords wraps every
 * record again, and the other methods pass straight through to the held message.
 */
package com.ralvelor.nfclib.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

public class NdefMessageWrapper implements INdefMessage
{
    private NdefMessage message = null;

    public NdefMessageWrapper(NdefMessage msg) 
    {
        message = msg;
    }

    public NdefMessageWrapper(NdefRecordWrapper record, NdefRecordWrapper... records) 
    {
    	// The first record goes to NdefMessage on its own, so this array holds only the varargs
    	// records; with no extra records it is empty and the message holds one record.
    	NdefRecord[] ndefRecords = new NdefRecord[records.length];
        for(int i=0; i< records.length; i++)
        {
        	ndefRecords[i] = records[i].getNdefRecord();
        }
        
        message = new NdefMessage(record.getNdefRecord(), ndefRecords);
    }

    public NdefMessageWrapper(byte[] data) throws FormatException {
        try
        {
        	message = new NdefMessage(data);
        }catch(android.nfc.FormatException e)
        {
        	// Only the message of the platform FormatException is carried over; the original
        	// exception is not attached as the cause.
        	throw new FormatException(e.getMessage());
        }
    }

    /**
     * Every record comes from the array here; an empty array is passed on to NdefMessage, whose
     * constructor rejects a message with no records.
     */
    public NdefMessageWrapper(NdefRecordWrapper[] records) {
    	NdefRecord[] ndefRecords = new NdefRecord[records.length];
        for(int i=0; i< records.length; i++)
        {
        	ndefRecords[i] = records[i].getNdefRecord();
        }
    	
    	message = new NdefMessage(ndefRecords);
    }

    /**
     * Each call builds new wrapper objects around the records the message returns, so a caller
     * can't change the message through them.
     */
    public NdefRecordWrapper[] getRecords()
    {
    	NdefRecord[] records = message.getRecords();
    	NdefRecordWrapper[] wrappers = new NdefRecordWrapper[records.length];
    	
    	for(int i=0; i< records.length; i++)
        {
    		wrappers[i] = new NdefRecordWrapper(records[i]);
        }
    	
    	return wrappers;
    }

    public int getByteArrayLength() {
    	return message.getByteArrayLength();
    }

    @Override
    public byte[] toByteArray() {
    	return message.toByteArray();
    }
    
    /**
     * Hashes the inner message so that wrappers equal under equals also hash alike.
     */
    @Override
    public int hashCode()
    {
    	return message.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
    	// Two wrappers are equal when their inner NdefMessages are.
    	return o instanceof NdefMessageWrapper && message.equals(((NdefMessageWrapper) o).message);
    }

    @Override
    public String toString()
    {
    	return message.toString();
    }
    
    /**
     * Returns a message, not a record, holding one TNF_EMPTY record whose type, id and payload are
     * null, which NdefRecord treats as empty.
     */
    public static NdefMessageWrapper getEmptyNdefRecord()
    {
    	return new NdefMessageWrapper(new NdefRecordWrapper(NdefRecordWrapper.TNF_EMPTY, null, null, null));
    }
}
