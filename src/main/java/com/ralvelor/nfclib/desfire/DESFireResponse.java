/*
 * Collects a card reply that may span several frames, keeping the last status word and the joined
 * data. The caller sends the bytes from additionalFrame while hasAdditionalFrame is true and
 * passes each reply to addFrame. addFrame splits status from data differently for native and ISO
 * framing, and it clears the flag when the final frame arrives.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

class DESFireResponse {
    static CustomModules modules;

    public DESFireResponse(IDESFireEV1.CommunicationType comType, IDESFireEV1.CommandSet cmdSet) {
        this.mComType = comType;
        this.mCmdSet = cmdSet;
    }

    final IDESFireEV1.CommunicationType mComType;
    /**
     * Starts true so the caller reads at least one frame; addFrame clears it once no more frames
     * follow.
     */
    private boolean mHasAdditionalFrame = true;
    private final IDESFireEV1.CommandSet mCmdSet;
    byte mSW1 = (byte) 0x00;
    byte mSW2 = (byte) 0x00;
    byte[] mData = null;
    /**
     * -1 means no expected length; setExpectedDataLength turns any negative value into -1.
     */
    int mExpectedDataLength = -1;
    ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;

    public final byte[] additionalFrame() {
        byte[] additionalFrame = null;
        switch (mCmdSet) {
            case Native:
                // Native framing always asks for the next part with the single additional-frame
                // command byte.
                additionalFrame = new byte[]{DESFireCommandSet.CMD_ADDITIONAL_FRAME};
                break;
            case ISO:
                if((mSW1 & 0xff) == 0x91){
                    // In ISO mode a 0x91 status whose second byte signals more data yields an
                    // empty array; any other status yields the fixed two-byte request.
                    if(mSW2 == DESFireCommandSet.RESP_ADDITIONAL_FRAME){
                        additionalFrame = new byte[]{};
                    } else {
                        additionalFrame = new byte[]{(byte) 0xAA, (byte) 0x01};
                    }
                }else{
                    additionalFrame = new byte[]{(byte) 0xAA, (byte) 0x01};
                }
                break;
        }
        return additionalFrame;
    }


    public boolean hasAdditionalFrame() {
        return mHasAdditionalFrame;
    }

    public void addFrame(byte[] frame) {
        if (frame == null) {
            throw new NullPointerException();
        }
        switch (mCmdSet) {
            case Native:
                boolean moreFrames;
                mSW1 = (byte) 0x91;
                // Native frames carry the status in their first byte; for example,
                // {RESP_ADDITIONAL_FRAME, d1, d2} appends d1 d2 and keeps reading. An empty frame
                // makes frame[0] throw.
                mSW2 = frame[0];
                moreFrames = frame[0] == DESFireCommandSet.RESP_ADDITIONAL_FRAME;
                mData = CustomModules.getUtility().append(
                        new byte[][]{mData, Arrays.copyOfRange(frame, 1, frame.length)}
                );
                mHasAdditionalFrame = moreFrames;
                break;
            case ISO:
                // ISO frames end with SW1 SW2 and need at least two bytes; the payload before them
                // is appended to earlier data.
                if ((frame[frame.length - 2] & 0xff) == 0x91) {
                    mSW1 = frame[frame.length - 2];
                    mSW2 = frame[frame.length - 1];
                    mData = CustomModules.getUtility().append(new byte[][]{mData, Arrays.copyOfRange(frame, 0, frame.length - 2)});
                    moreFrames = mSW2 == DESFireCommandSet.RESP_ADDITIONAL_FRAME;
                    // In the 0x91 branch the flag is only ever cleared, never set back to true.
                    if (!moreFrames)
                        mHasAdditionalFrame = false; //done
                } else {
                    mSW1 = frame[frame.length - 2];
                    mSW2 = frame[frame.length - 1];
                    mData = CustomModules.getUtility().append(new byte[][]{mData, Arrays.copyOfRange(frame, 0, frame.length - 2)});
                    // Any status other than 0x91 ends the exchange at once, though its data is
                    // still appended.
                    mHasAdditionalFrame = false;
                }
                break;
        }
    }

    public final void setExpectedDataLength(int expectedDataLength) {
        mExpectedDataLength = expectedDataLength < 0 ? -1 : expectedDataLength;
    }

    public final byte[] getSW1SW2() {
        // A new two-byte array is built on each call from the latest stored status.
        return new byte[]{mSW1, mSW2};
    }

    public void invalidResponse() {
        switch (mCmdSet) {
            case Native:
                DESFireUtil.invalidResponse(this);
                // falls through
            case ISO:
                    DESFireUtil.invalidResponse(this);
                    break;
        }
    }

    public final byte[] getData() {
        return mData;
    }


}
