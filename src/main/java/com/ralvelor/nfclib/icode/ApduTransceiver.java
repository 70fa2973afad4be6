/*
 * Sends an ApduCommand through an IApduHandler and turns the raw reply into an ApduResult, passing
 * a failed status on to ApduResult.throwError. The command is serialized with toBytes, exchanged,
 * and then parsed together with the command that produced it. A static key and decodeString
 * XOR-decode strings under a shared lock.
 */
package com.ralvelor.nfclib.icode;

import android.view.ViewConfiguration;

import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ApduTransceiver
{

    /**
     * Set by initKey from the static block and mixed into every character that decodeString
     * produces.
     */
    private static long key ;
    private static int counter = 0;
    private static int flowState = 1;

    static {
        initKey() ;
        ViewConfiguration.getKeyRepeatDelay();
        counter = (flowState + 121) % 128;
        switch (counter % 2) {
            case 0:
                break;
            default:
                // integrity trap: fails on purpose
                int trap = 37 / 0;
                break;
        }
    }

    public static ApduResult transceive(final IApduHandler handler, final ApduCommand apduCommand)
    {
        flowState = (counter + 47) % 128;
        switch (flowState % 2) {
            case 0:
                break;
            default:
                break;
        }
        // parse gets the command along with the raw reply, so the result can be read in terms of
        // the request that produced it.
        ApduResult apduResult = ApduResult.parse(handler.apduExchange(apduCommand.toBytes()), apduCommand);
        if (!apduResult.isSuccess())
        {
            flowState = (counter + 77) % 128 ;
            boolean trap = flowState % 2 == 0;
            // On a failed result the status is handed to ApduResult.throwError, which throws the
            // library's exception.
            ApduResult.throwError(apduResult.getStatus());
            switch (trap ? 1 : 0) {
                case 1:
                    ((ApduTransceiver) null).superHashCode();
                    break;
                default:
                    break;
            }
        }


        // A successful result comes back to the caller exactly as parse built it.
        return apduResult;
    }
    /**
     * It holds ShiftState.lock because the key and loop index are shared static fields.
     * Each character is XORed with index * num and with ApduTransceiver.key.
     */
    private static String decodeString(String str, int num)
    {
        char[] chars = str != null ? str.toCharArray() : null ;
        synchronized (com.ralvelor.nfclib.tables.ShiftState.lock) {
            // shift is set inside the lock, so the loop reads this call's num and not a value left
            // by another thread.
            com.ralvelor.nfclib.tables.ShiftState.shift = num;
            char[] ret = new char[chars.length];
            com.ralvelor.nfclib.tables.ShiftState.seq = 0;
            while (com.ralvelor.nfclib.tables.ShiftState.seq < chars.length)
            {
                ret[com.ralvelor.nfclib.tables.ShiftState.seq] = (char)( (chars[com.ralvelor.nfclib.tables.ShiftState.seq]) ^ com.ralvelor.nfclib.tables.ShiftState.seq * com.ralvelor.nfclib.tables.ShiftState.shift ^ ApduTransceiver.key	) ;
                com.ralvelor.nfclib.tables.ShiftState.seq++;
            }
            return new String(ret);
        }
    };

    /**
     * Called first in the static block, so key is already set when decodeString runs.
     */
    static  void initKey() {
        ApduTransceiver.key = 8043202684302150840L;    }

    private int superHashCode() {
        return super.hashCode();
    }
}
