/*
 * Wraps the base transceive so that a chained card response comes back as one. While the status is
 * 91 AF, it sends an additional-frame request and appends that frame's data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class ChainingAwareMIFAREAPDUHandler extends MIFAREPrimeAPDUHandler
{
    static final ChainingAwareMIFAREAPDUHandler INS = new ChainingAwareMIFAREAPDUHandler();

    private ChainingAwareMIFAREAPDUHandler() {
    }

    @Override
    public ResponseAPDU transceive(CommandAPDU cmdAPDU) {
        ResponseAPDU packet = super.transceive(cmdAPDU);
        byte[] data = packet.getResponseData();
        while (packet.getSW1() == (byte) 0x91 && packet.getSW2() == DESFireCommandSet.RESP_ADDITIONAL_FRAME) {
            packet = super.transceive(new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_ADDITIONAL_FRAME, (byte) 0x00, (byte) 0x00));
            data = CustomModules.getUtility().append(data, packet.getResponseData());
        }
        // The data joins every frame in order, while the response code is only that of the final
        // frame.
        return new ResponseAPDU(data, packet.getResponseCode());
    }
}
