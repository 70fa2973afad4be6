package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * Native MIFARE Plus commands of a card and its AES authentication (MIFARE Plus data sheet):
 * part 1 "70 KeyNo(2, LSB first) LenCap PCDcap2" (first) or "76 KeyNo" (following) is answered
 * "90 E(K, RndB)"; part 2 "72 E(K, RndA || RndB')" is answered "90 E(K, TI || RndA' || PICCcap2 ||
 * PCDcap2)" (first) or "90 E(K, RndA')" (following); AES-CBC with a zero IV, X' = X rotated left
 * by one byte. A one-byte answer other than 90 is the card's error code.
 */
class CardBase {
    /**
     * Sent LSB first, so switchToSL3 sends part 1 as 70 03 90 00, with an empty PCDcap2.
     */
    static final int SL3_SWITCH_KEY = 0x9003;

    protected final CustomModules modules;
    protected boolean setTransceive;

    CardBase(CustomModules modules) {
        this.modules = modules;
    }

    /** Sends one command; another technology of the tag that holds the connection is closed first. */
    public byte[] transceive(byte[] data) {
        IReader reader = getReader();
        if (!reader.isConnected()) {
            reader.close();
        }
        return modules.getTransceive().apduExchange(data);
    }

    public IReader getReader() {
        return modules.getTransceive().getReader();
    }

    public byte[] exchangeEmptyApdu() {
        return transceive(new byte[0]);
    }

    /** The answer of the command, status 90 checked and removed. */
    byte[] command(byte[] data) {
        byte[] answer = transceive(data);
        // Null or empty answers fail too, without answer[0] being read.
        if (answer == null || answer.length == 0 || answer[0] != (byte) 0x90) {
            throw new PICCException("Card error " + (answer == null || answer.length == 0 ? "(none)"
                    : String.format("%02X", answer[0])));
        }
        // A bare 90 answer gives an empty array.
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    /**
     * AES authentication with the card's key keyNo.
     * @param first   first authentication (new transaction) or following one
     * @param keyData the AES key
     * @param keyNo   the card's key number
     * @param pcdCap2 PCD capabilities sent with a first authentication
     */
    public void authenticate(boolean first, IKeyData keyData, int keyNo, byte[] pcdCap2) {
        // pcdCap2 is read only for a first authentication, so it may be null for a following one.
        byte[] part1 = first ? new byte[4 + pcdCap2.length] : new byte[3];
        part1[0] = (byte) (first ? 0x70 : 0x76);
        part1[1] = (byte) keyNo;
        // Only the low 16 bits of keyNo are sent; higher bits are dropped.
        part1[2] = (byte) (keyNo >> 8);
        if (first) {
            // LenCap is one byte: a length over 255 keeps only its low 8 bits.
            part1[3] = (byte) pcdCap2.length;
            System.arraycopy(pcdCap2, 0, part1, 4, pcdCap2.length);
        }
        authenticate(part1, keyData, first);
    }

    /** Both parts of an AES authentication that part1 starts. */
    void authenticate(byte[] part1, IKeyData keyData, boolean first) {
        ICryptoGram aes = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        // The card's answer to part 1, less its status byte, decrypts to RndB.
        byte[] rndB = aes.decrypt(keyData, null, command(part1));
        byte[] rndA = modules.getCrypto().generateRandom(16);
        // The token is E(K, RndA || RndB'); rotate(rndB) gives RndB'.
        byte[] token = aes.encrypt(keyData, null, CustomModules.getUtility().append(rndA, rotate(rndB)));
        byte[] answer = aes.decrypt(keyData, null, command(CustomModules.getUtility().append((byte) 0x72, token)));
        // A first authentication's answer starts with the 4-byte TI, so RndA' is bytes 4 to 19; a
        // following one has RndA' at bytes 0 to 15.
        if (!Arrays.equals(Arrays.copyOfRange(answer, first ? 4 : 0, first ? 20 : 16), rotate(rndA))) {
            throw new SecurityException("The card's RndA' does not match");
        }
    }

    private static byte[] rotate(byte[] data) {
        // The copy is as long as data and its last byte is set next: {1, 2, 3} becomes {2, 3, 1}.
        // Empty data throws.
        byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    /** Switches the card to security level 3: AES authentication with the level 3 switch key. */
    public void switchToSL3(IKeyData keyData) {
        authenticate(true, keyData, SL3_SWITCH_KEY, new byte[0]);
    }

    /** Refused: the originality signature's check key and algorithm names are hidden. */
    public boolean doOriginalityCheck() {
        throw new NotSupportedException("doOriginalityCheck");
    }
}
