/*
 * Builds a command APDU from a fixed class, instruction, P1 and P2, an optional command header and
 * data, and an Le byte. Callers set the header and data through the chaining setters, and getBytes
 * then serialises them, choosing the length encoding from the body size.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class CommandAPDU
{
    /**
     * Stays zero when the four-argument constructor is used.
     */
    private byte le = 0x00;
    private byte[] commandData = null;
    private byte[] commandHeader = null;
    private MFPCard.APDUFormat apduFormat;
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;

    CommandAPDU(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    byte[] getCommandData() {
        return commandData;
    }

    CommandAPDU setCommandData(byte[] bytes) {
        // The data array is copied, so later changes by the caller do not reach this APDU;
        // setCommandHeader keeps the caller's own array instead.
        this.commandData = bytes.clone();
        return this;
    }

    byte[] getCommandHeader() {
        return commandHeader;
    }

    CommandAPDU setCommandHeader(byte[] header) {
        this.commandHeader = header;
        return this;
    }

    MFPCard.APDUFormat getApduFormat() {
        return apduFormat;
    }

    void setApduFormat(MFPCard.APDUFormat apduFormat) {
        this.apduFormat = apduFormat;
    }

    /**
     * The body is header plus data. Empty body gives 5 bytes: header and Le. Up to 255 bytes uses
     * a one-byte Lc. Longer bodies use a 0x00 byte followed by a two-byte length. Le ends a body.
     */
    byte[] getBytes() {
        byte[] resultBytes = null;
        byte[] body = CustomModules.getUtility().append(commandHeader, commandData);
        // Covers a null body as well as an empty one, as when neither header nor data was set.
        if ((body == null) || (body.length == 0x00)) {
            resultBytes = new byte[5];
            setAPDUHeader(resultBytes);
            resultBytes[4] = this.le;
        } else if (body.length <= 0xFF) {
            // A trailing byte holds Le; for 10 body bytes the total is 5 + 10 + 1 = 16.
            resultBytes = new byte[5 + body.length + 1];
            setAPDUHeader(resultBytes);
            resultBytes[4] = (byte) body.length;
            resultBytes[resultBytes.length - 1] = le;
            System.arraycopy(body, 0x00, resultBytes, 5, body.length);
        } else {
            // For example, a 300-byte body gives 309 bytes: byte 4 stays zero, bytes 5 and 6 hold
            // 0x01 0x2C, the body fills 7 to 306, byte 307 stays zero and byte 308 is Le.
            resultBytes = new byte[5 + 2 + body.length + 2];
            setAPDUHeader(resultBytes);
            resultBytes[resultBytes.length - 1] = this.le;
            resultBytes[5] = (byte) (body.length >> 8);
            resultBytes[6] = (byte) body.length;
            System.arraycopy(body, 0x00, resultBytes, 7, body.length);
        }
        // Only for update-binary is the trailing Le byte dropped, so with an empty body that
        // command is just the 4 header bytes.
        if (resultBytes[1] == DESFireCommandSet.CMD_ISO_UPDATE_BINARY) {
            return Arrays.copyOfRange(resultBytes, 0, resultBytes.length - 1);
        } else {
            return resultBytes;
        }
    }

    private void setAPDUHeader(byte[] commandBytes) {
        commandBytes[0] = this.cla;
        commandBytes[1] = this.ins;
        commandBytes[2] = this.p1;
        commandBytes[3] = this.p2;
    }

    byte getCla() {
        return cla;
    }

    byte getIns() {
        return ins;
    }

    public byte getLe() {
        return le;
    }

    byte getP1() {
        return p1;
    }

    byte getP2() {
        return p2;
    }
}
