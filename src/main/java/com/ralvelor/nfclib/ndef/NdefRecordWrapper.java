/*
 * Wraps a single Android NdefRecord and mirrors its API. It re-exports the platform TNF and RTD
 * constants, builds records through the NdefRecord constructors and factory methods, and forwards
 * every accessor and conversion to the held record. getNdefRecord hands out the inner record, and
 * NdefMessageWrapper uses it to unwrap records when it builds messages.
 */
package com.ralvelor.nfclib.ndef;

import android.net.Uri;
import android.nfc.NdefRecord;

public class NdefRecordWrapper
{
    /**
     * These TNF values match the NdefRecord TNF constants numerically, so they can be passed
     * unchanged to the four-argument constructor, which hands tnf straight to NdefRecord.
     */
    public static final short TNF_EMPTY = 0;

    public static final short TNF_WELL_KNOWN = 1;

    public static final short TNF_MIME_MEDIA = 2;

    public static final short TNF_ABSOLUTE_URI = 3;

    public static final short TNF_EXTERNAL_TYPE = 4;

    public static final short TNF_UNKNOWN = 5;

    public static final short TNF_UNCHANGED = 6;

    /**
     * The RTD fields point at the very arrays NdefRecord exposes; assignment shares the reference,
     * so writing an element here also changes it there.
     */
    public static final byte[] RTD_TEXT = NdefRecord.RTD_TEXT;

    public static final byte[] RTD_URI = NdefRecord.RTD_URI;

    public static final byte[] RTD_SMART_POSTER = NdefRecord.RTD_SMART_POSTER;

    public static final byte[] RTD_ALTERNATIVE_CARRIER = NdefRecord.RTD_ALTERNATIVE_CARRIER;

    public static final byte[] RTD_HANDOVER_CARRIER = NdefRecord.RTD_HANDOVER_CARRIER;

    public static final byte[] RTD_HANDOVER_REQUEST = NdefRecord.RTD_HANDOVER_REQUEST;

    public static final byte[] RTD_HANDOVER_SELECT = NdefRecord.RTD_HANDOVER_SELECT;

    private NdefRecord record = null;

    /**
     * The record is held as given; with null, every forwarding method here throws
     * NullPointerException, but getNdefRecord simply returns null.
     */
    public NdefRecordWrapper(NdefRecord record)
    {
    	this.record = record;
    }

    /**
     * NdefRecord checks the combination of tnf, type, id and payload and throws
     * IllegalArgumentException if it is invalid; null arrays are taken as empty, and
     * getEmptyNdefRecord relies on that.
     */
    public NdefRecordWrapper(short tnf, byte[] type, byte[] id, byte[] payload)
    {
    	record = new NdefRecord(tnf, type, id, payload);
    }

    /**
     * This constructor is deprecated. Use {@link NdefRecordWrapper#NdefRecordWrapper(short, byte[], byte[], byte[])} instead.
     * @param data
     * @throws android.nfc.FormatException
     */
    @Deprecated
    public NdefRecordWrapper(byte[] data) throws android.nfc.FormatException
    {
    	// Parses a single encoded record; malformed bytes surface as the platform FormatException,
    	// not this package's one.
    	record = new NdefRecord(data);
    }

    /**
     * This factory and the ones below each call the matching NdefRecord factory and wrap its
     * result, so their argument checks and exceptions are those of the platform method.
     */
    public static NdefRecordWrapper createApplicationRecord(String packageName) {
        return new NdefRecordWrapper(NdefRecord.createApplicationRecord(packageName));
    }

    public static NdefRecordWrapper createUri(Uri uri) {
        return new NdefRecordWrapper(NdefRecord.createUri(uri));
    }    

    public static NdefRecordWrapper createUri(String uriString) {
    	return new NdefRecordWrapper(NdefRecord.createUri(uriString));
    }

    public static NdefRecordWrapper createMime(String mimeType, byte[] mimeData) {
    	return new NdefRecordWrapper(NdefRecord.createMime(mimeType, mimeData));
    }

    public static NdefRecordWrapper createExternal(String domain, String type, byte[] data) {
    	return new NdefRecordWrapper(NdefRecord.createExternal(domain, type, data));
    }

    public short getTnf()
    {
    	return record.getTnf();
    }

    public byte[] getType()
    {
    	return record.getType();
    }

    public byte[] getId()
    {
    	return record.getId();
    }

    public byte[] getPayload()
    {
    	return record.getPayload();
    }

    @Deprecated
    public byte[] toByteArray()
    {
    	return record.toByteArray();
    }

    /**
     * Returns whatever NdefRecord.toMimeType yields, which is null for records that carry no MIME
     * type.
     */
    public String toMimeType()
    {
    	return record.toMimeType();
    }

    /**
     * Returns whatever NdefRecord.toUri yields, which is null when the record does not hold a URI.
     */
    public Uri toUri()
    {
    	return record.toUri();
    }
    
    /**
     * Hashes the inner record so that wrappers equal under equals also hash alike.
     */
    @Override
    public int hashCode()
    {
    	return record.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
    	// Two wrappers are equal when their inner NdefRecords are.
    	return o instanceof NdefRecordWrapper && record.equals(((NdefRecordWrapper) o).record);
    }

    @Override
    public String toString()
    {
    	return record.toString();
    }
    
    /**
     * Returns the inner record itself and not a copy; NdefMessageWrapper uses it to build platform
     * messages.
     */
    public NdefRecord getNdefRecord()
    {
    	return record;
    }
}
