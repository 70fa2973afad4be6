/*
 * Stand-in for a card in the field: not a real card. It plays the platform's NFC service for the tag
 * it makes (android.nfc.INfcTag), so that the library's readers carry every exchange to it; each
 * family's stand-in holds its own state and answers each command itself.
 */
package com.ralvelor.stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.IBinder;

public abstract class StubCard implements INfcTag {
    private final byte[] uid;
    private final int[] techList;
    protected final Bundle[] techExtras;
    private int timeout;

    protected StubCard(byte[] uid, int[] techList, Bundle[] techExtras) {
        this.uid = uid.clone();
        this.techList = techList;
        this.techExtras = techExtras;
    }

    /** The NfcA extras of a tag: the card's SAK and ATQA. */
    protected static Bundle nfcA(int sak, byte[] atqa) {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) sak);
        extras.putByteArray(NfcA.EXTRA_ATQA, atqa);
        return extras;
    }

    /** The tag the platform would hand to the app for this card. */
    public Tag tag() {
        return new Tag(uid, techList, techExtras, 1, 1L, this);
    }

    public byte[] uid() {
        return uid.clone();
    }

    /** The card's answer to one command, or null when it stays silent. */
    protected abstract byte[] answer(byte[] command);

    /** The card is selected again, as after a field reset. */
    protected void wake() {
    }

    @Override
    public int connect(int handle, int technology) {
        wake();
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        wake();
        return 0;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] response = answer(data);
        return response == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }

    @Override
    public int[] getTechList(int handle) {
        return techList;
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public boolean isPresent(int handle) {
        // The tag counts as present at every call here, while the platform's service reports
        // whether the tag is still in the field.
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        this.timeout = timeout;
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return timeout;
    }

    @Override
    public void resetTimeouts() {
        timeout = 0;
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        // This stub gives the same limit for every technology, while the platform's service
        // answers by technology.
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
