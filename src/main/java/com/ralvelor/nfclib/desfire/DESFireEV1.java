package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * The DESFire EV1 card. Commands go as native frames, or wrapped in ISO/IEC 7816-4 APDUs
 * (90 INS 00 00 [Lc data] 00) in the ISO command set; answers of several frames are fetched with AF
 * (DESFireResponse). Legacy authentication (DESFire EV1 data sheet): part 1 sends the key number and
 * gets E(K, RndB) with status AF; part 2 sends E(K, RndA || RndB <<< 8) and gets E(K, RndA <<< 8).
 * The cipher runs in CBC and each message's IV is the last cipher block of the one before it (zeros
 * at first). The AES session key is RndA[0..3] || RndB[0..3] || RndA[12..15] || RndB[12..15]. The
 * DES and triple DES authentications need the modules' triple DES cryptogram.
 */
class DESFireEV1 implements IDESFireEV1 {
    CustomModules modulesObj;
    IKeyData sessionKey;
    boolean mIsAuthenticated;
    /**
     * Stays -1 until the first successful authentication.
     */
    int mCurrentKeyNo = -1;
    AuthType mCurrentAuth;
    private CommandSet mCommandSet = CommandSet.Native;

    DESFireEV1(CustomModules customModules) {
        modulesObj = customModules;
    }

    @Override
    public IReader getReader() {
        return modulesObj.getTransceive().getReader();
    }

    @Override
    public void setCommandSet(CommandSet commandSet) {
        mCommandSet = commandSet;
    }

    @Override
    public byte[] getVersion() {
        return transceive(new DESFireResponse(CommunicationType.Plain, mCommandSet),
                new byte[]{DESFireCommandSet.CMD_GET_VERSION}, DESFireCommandSet.RESP_OPERATION_OK);
    }

    @Override
    public void authenticate(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData) {
        if (keyData == null) {
            throw new UsageException(Error.INVALID_KEYDATA);
        }
        authenticateHelper(keyNo, authType, keyType, keyData);
    }

    void authenticateHelper(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData) {
        // Cleared first, so an exception leaves the card marked unauthenticated and the last key
        // number unchanged.
        mIsAuthenticated = false;
        // Any AuthType other than ISO or AES takes the native command.
        switch (authType) {
            case ISO:
                authenticateISO(keyNo, keyType, keyData, authType);
                break;
            case AES:
                authenticateAES(keyNo, keyType, keyData, authType);
                break;
            default:
                authenticateNative(keyNo, keyType, keyData, authType);
                break;
        }
        mCurrentKeyNo = keyNo;
        mCurrentAuth = authType;
        mIsAuthenticated = true;
    }

    byte[] authenticateISO(int keyNo, KeyType keyType, IKeyData keyData, AuthType authType) {
        return authenticateLegacy(DESFireCommandSet.CMD_AUTHENTICATE_ISO, keyNo, keyData,
                modulesObj.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC),
                keyType == KeyType.THREE_KEY_THREEDES ? 16 : 8);
    }

    byte[] authenticateAES(int keyNo, KeyType keyType, IKeyData keyData, AuthType authType) {
        return authenticateLegacy(DESFireCommandSet.CMD_AUTHENTICATE_AES, keyNo, keyData,
                modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC), 16);
    }

    byte[] authenticateNative(int keyNo, KeyType keyType, IKeyData keyData, AuthType authType) {
        return authenticateLegacy(DESFireCommandSet.CMD_AUTHENTICATE, keyNo, keyData,
                modulesObj.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC), 8);
    }

    /** @return the session key's bytes */
    private byte[] authenticateLegacy(byte command, int keyNo, IKeyData key, ICryptoGram cipher, int length) {
        IUtility utility = CustomModules.getUtility();
        // With AF expected, transceive fetches no further frame and returns this answer as it is.
        byte[] encRndB = transceive(new DESFireResponse(CommunicationType.Plain, mCommandSet),
                new byte[]{command, (byte) keyNo}, DESFireCommandSet.RESP_ADDITIONAL_FRAME);
        // The challenge must be exactly one random long before it is decrypted.
        if (encRndB == null || encRndB.length != length) {
            throw new InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        byte[] rndB = cipher.decrypt(key, new byte[length], encRndB);
        byte[] rndA = modulesObj.getCrypto().generateRandom(length);
        // The IV is the last cipher block of E(K, RndB). For three-key triple DES, 16 bytes in
        // 8-byte blocks, that is bytes 8 to 15.
        byte[] token = cipher.encrypt(key, Arrays.copyOfRange(encRndB, length - cipher.getBlockSize(), length),
                utility.append(rndA, MFPAuthenticateEV2.rotate(rndB)));
        byte[] encRndA = transceive(new DESFireResponse(CommunicationType.Plain, mCommandSet),
                utility.append(DESFireCommandSet.CMD_ADDITIONAL_FRAME, token), DESFireCommandSet.RESP_OPERATION_OK);
        if (encRndA == null || encRndA.length != length) {
            throw new InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        // The card's answer is chained from the last block of the token sent.
        byte[] iv = Arrays.copyOfRange(token, token.length - cipher.getBlockSize(), token.length);
        // On a mismatch the exception leaves mIsAuthenticated false and sessionKey as it was.
        if (!Arrays.equals(cipher.decrypt(key, iv, encRndA), MFPAuthenticateEV2.rotate(rndA))) {
            throw new SecurityException(Error.MISMATCH_IN_RANDOM_CHALLENGE);
        }
        // Always 16 bytes. With 8-byte randoms the halves meet: RndA[0..3] || RndB[0..3] ||
        // RndA[4..7] || RndB[4..7].
        byte[] sessionKeyBytes = utility.append(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4),
                Arrays.copyOfRange(rndA, length - 4, length), Arrays.copyOfRange(rndB, length - 4, length));
        sessionKey = cipher.getKeyInfo(sessionKeyBytes);
        return sessionKeyBytes;
    }

    /**
     * Sends a native command (in the command set's framing) and adds the answer to the response; with
     * the final status 00 expected, the further frames are fetched and added too.
     *
     * @return the response's data
     */
    private byte[] transceive(DESFireResponse response, byte[] command, byte expectedStatus) {
        response.addFrame(exchange(command));
        // Further frames are fetched only when OK is the expected final status.
        while (expectedStatus == DESFireCommandSet.RESP_OPERATION_OK && response.hasAdditionalFrame()) {
            byte[] next = response.additionalFrame();
            // Native framing sends the additional frame unchanged; ISO framing puts the AF code in
            // front of it.
            response.addFrame(exchange(mCommandSet == CommandSet.Native ? next
                    : CustomModules.getUtility().append(DESFireCommandSet.CMD_ADDITIONAL_FRAME, next)));
        }
        // Only the second status byte is compared with the expected status.
        if (response.getSW1SW2()[1] != expectedStatus) {
            response.invalidResponse();
        }
        return response.getData();
    }

    private byte[] exchange(byte[] command) {
        byte[] frame = command;
        if (mCommandSet == CommandSet.ISO) {
            // The first byte is the command code and becomes the INS; the rest becomes the APDU
            // data.
            byte[] data = Arrays.copyOfRange(command, 1, command.length);
            frame = CustomModules.getUtility().append(new byte[]{(byte) 0x90, command[0], 0, 0},
                    data.length > 0 ? new byte[]{(byte) data.length} : new byte[0], data, new byte[]{0});
        }
        byte[] answer = modulesObj.getTransceive().apduExchange(frame);
        // An ISO answer needs both status bytes; a native answer needs at least its status byte.
        if (answer == null || answer.length < (mCommandSet == CommandSet.ISO ? 2 : 1)) {
            throw new InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        return answer;
    }
}
