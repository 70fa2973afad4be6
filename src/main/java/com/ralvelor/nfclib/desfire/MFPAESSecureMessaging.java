package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * EV2 secure messaging with AES session keys (DESFire EV2 / DESFire Light data sheets):
 * MAC mode appends MACt, the odd bytes of CMAC(SesAuthMACKey, Ins || CmdCtr || TI || header || data);
 * full mode first pads the data (ISO/IEC 9797-1 method 2) and enciphers it in CBC mode under
 * SesAuthENCKey with IV = E(SesAuthENCKey, A5 5A || TI || CmdCtr || 00..00), then MACs it.
 * CmdCtr (two bytes, least significant first) counts every command of the session. A response
 * carries MACt over SW2 || CmdCtr || TI || data, with the counter already counted on; its data is
 * deciphered with IV = E(SesAuthENCKey, 5A A5 || TI || CmdCtr || 00..00) and keeps its padding.
 */
class MFPAESSecureMessaging implements IMFPSecureMessagingType {
    /**
     * The first two bytes of the command IV input. Responses use the same bytes swapped.
     */
    private static final byte[] COMMAND_IV_LABEL = {(byte) 0xA5, 0x5A};
    private static final byte[] RESPONSE_IV_LABEL = {0x5A, (byte) 0xA5};

    private final MFPSecureSessionData mSecureSessionData;
    private final ICryptoGram aesCBCModeCryptoGram;
    private final IKeyData encryptionKey;
    private final IKeyData macKey;

    MFPAESSecureMessaging(MFPSecureSessionData secureSessionData, ICryptoGram aesCBCModeCryptoGram) {
        this.mSecureSessionData = secureSessionData;
        this.aesCBCModeCryptoGram = aesCBCModeCryptoGram;
        // Both key objects are built once from the session keys, so every command of the session
        // reuses them.
        this.encryptionKey = aesCBCModeCryptoGram.getKeyInfo(secureSessionData.getSessionEncryptionKey());
        this.macKey = aesCBCModeCryptoGram.getKeyInfo(secureSessionData.getSessionMACKey());
    }

    @Override
    public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU cmdAPDU) {
        IUtility utility = CustomModules.getUtility();
        switch (cmdAPDU.getCommandCommunicationMode()) {
            case Encrypted:
                byte[] commandData = cmdAPDU.getCommandData();
                // Encrypted mode with no data has nothing to encipher, but the command still gets
                // a MAC below.
                if (commandData != null) {
                    // Method 2 always appends at least the byte 80, so data that already fills
                    // whole blocks must grow by a full block (32 bytes become 48). The last
                    // argument is 1 in exactly that case.
                    byte[] padded = aesCBCModeCryptoGram.addPadding(commandData, ICryptoGram.PaddingMethod.METHOD2,
                            commandData.length % aesCBCModeCryptoGram.getBlockSize() == 0 ? 1 : 0);
                    cmdAPDU.setCommandData(aesCBCModeCryptoGram.encrypt(encryptionKey, iv(COMMAND_IV_LABEL), padded));
                }
                // the MAC is computed over the enciphered data
            case MAC:
                // The counter here is the value before this command's increment at the end of the
                // method. In Encrypted mode the data is already the ciphertext.
                byte[] message = utility.append(new byte[]{cmdAPDU.getIns()}, counter(),
                        mSecureSessionData.getTransactionIdentifier(), cmdAPDU.getCommandHeader(), cmdAPDU.getCommandData());
                // MACt (8 bytes) goes after the data, so the card reads it from the last 8 bytes.
                cmdAPDU.setCommandData(utility.append(cmdAPDU.getCommandData(), calculateTruncatedMAC(message)));
                break;
            default:
                break;
        }
        // Every command counts, Plain ones included, and only after its MAC is made. The response
        // to this command is then checked with the incremented value, so responses must be handled
        // in the same order as their commands.
        mSecureSessionData.incrementCommandCounter();
        return cmdAPDU;
    }

    @Override
    public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU cmdAPDU, ResponseAPDU resAPDU) {
        // An error status throws before any MAC check, so error answers are never MAC-verified.
        Error.checkForISO7816Error(resAPDU.getResponseCode());
        MFPCard.CommunicationMode mode = cmdAPDU.getResponseCommunicationMode();
        // Plain and Unknown responses pass through unchanged.
        if (mode != MFPCard.CommunicationMode.MAC && mode != MFPCard.CommunicationMode.Encrypted) {
            return resAPDU;
        }
        byte[] data = resAPDU.getResponseData();
        // A MACed or enciphered response must carry at least its 8-byte MACt. A missing MAC is an
        // error, not a plain answer.
        if (data == null || data.length < 8) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(Error.MAC_NOT_RECEIVED);
        }
        byte[] receivedMAC = Arrays.copyOfRange(data, data.length - 8, data.length);
        // Null when the response is only the MACt.
        byte[] body = data.length > 8 ? Arrays.copyOf(data, data.length - 8) : null;
        // The MAC covers only SW2, not SW1.
        byte[] expectedMAC = calculateTruncatedMAC(CustomModules.getUtility().append(new byte[]{resAPDU.getSW2()},
                counter(), mSecureSessionData.getTransactionIdentifier(), body));
        if (!Arrays.equals(expectedMAC, receivedMAC)) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(Error.MAC_MISMATCHED);
        }
        // Data is deciphered only after its MAC matched. The method 2 padding stays in the result
        // for the command to remove.
        if (mode == MFPCard.CommunicationMode.Encrypted && body != null) {
            body = aesCBCModeCryptoGram.decrypt(encryptionKey, iv(RESPONSE_IV_LABEL), body);
        }
        return new ResponseAPDU(body, resAPDU.getSW1(), resAPDU.getSW2());
    }

    private byte[] counter() {
        // Two bytes, as the card counts them.
        return CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
    }

    private byte[] iv(byte[] label) {
        // Label (2) || TI (4) || CmdCtr (2) is 8 bytes, zero-filled to one 16-byte block. One
        // block in CBC with no IV is E(SesAuthENCKey, block).
        byte[] block = Arrays.copyOf(CustomModules.getUtility().append(label,
                mSecureSessionData.getTransactionIdentifier(), counter()), 16);
        return aesCBCModeCryptoGram.encrypt(encryptionKey, null, block);
    }

    private byte[] calculateTruncatedMAC(byte[] message) {
        // CMAC gives 16 bytes, and the truncation keeps 8 of them.
        return CryptoUtil.truncateMAC(aesCBCModeCryptoGram.getNISTCMAC(macKey, message));
    }
}
