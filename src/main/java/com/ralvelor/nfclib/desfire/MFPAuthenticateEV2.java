package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * EV2 authentication with an AES key (DESFire EV2 / DESFire Light data sheets): AuthenticateEV2First
 * (71) starts a session, AuthenticateEV2NonFirst (77) renews its keys and keeps its transaction
 * identifier and command counter. Part 1 sends the key number and gets E(Kx, RndB) with 91 AF; part 2
 * (AF) sends E(Kx, RndA || RndB <<< 8) and gets E(Kx, TI || RndA <<< 8 || PDcap2 || PCDcap2) (first)
 * or E(Kx, RndA <<< 8) (non-first); CBC with a zero IV throughout. The two parts are sent straight
 * through MIFAREPrimeAPDUHandler: their 91 AF is part of the protocol and no chained response.
 * SesAuthENCKey = CMAC(Kx, SV1) and SesAuthMACKey = CMAC(Kx, SV2), with SV = label || 00 01 00 80 ||
 * RndA[15..14] || (RndA[13..8] XOR RndB[15..10]) || RndB[9..0] || RndA[7..0] and the labels A5 5A
 * (SV1) and 5A A5 (SV2).
 */
class MFPAuthenticateEV2 {
    /**
     * LRP reuses this vector without its first two bytes.
     */
    static final byte[] SV1_LABEL = {(byte) 0xA5, 0x5A, 0x00, 0x01, 0x00, (byte) 0x80};
    static final byte[] SV2_LABEL = {0x5A, (byte) 0xA5, 0x00, 0x01, 0x00, (byte) 0x80};

    private final ICrypto crypto;
    private final ICryptoGram aes;

    MFPAuthenticateEV2(ICrypto crypto) {
        this.crypto = crypto;
        this.aes = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * @param rndA the reader's random number (16 bytes), null for a fresh one
     */
    void authenticate(boolean first, int keyNo, IKeyData key, byte[] rndA) {
        // The key number is checked before the current session is ended, so a bad number leaves
        // the session as it was.
        ParameterValidator.validateGetKeyVersionKeyNumber(keyNo);
        if (key == null) {
            throw new UsageException(Error.INVALID_KEYDATA);
        }
        // Also before endSession: a wrong-length RndA throws without ending the session.
        rndA = readerRandom(crypto, rndA);
        // From here on, any failure leaves the reader unauthenticated. NonFirst still takes TI and
        // CmdCtr from the previous session data.
        MFPSecureSessionData previous = endSession(first);
        IUtility utility = CustomModules.getUtility();
        MIFAREPrimeAPDUHandler handler = new MIFAREPrimeAPDUHandler();

        MIFAREPrimeAPDU part1 = new MIFAREPrimeAPDU((byte) 0x90,
                first ? DESFireCommandSet.CMD_EV2_AUTH_FIRST : DESFireCommandSet.CMD_EV2_AUTH_NON_FIRST, (byte) 0, (byte) 0);
        // First sends the key number and a zero byte. NonFirst sends the key number alone.
        part1.setCommandData(first ? new byte[]{(byte) keyNo, 0} : new byte[]{(byte) keyNo});
        byte[] rndB = aes.decrypt(key, null, exchange(handler, part1, 16));
        MIFAREPrimeAPDU part2 = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_ADDITIONAL_FRAME, (byte) 0, (byte) 0);
        part2.setCommandData(aes.encrypt(key, null, utility.append(rndA, rotate(rndB))));
        // First: TI (4) || RndA <<< 8 (16) || PDcap2 (6) || PCDcap2 (6) = 32 bytes. NonFirst: RndA
        // <<< 8 alone.
        byte[] answer = aes.decrypt(key, null, exchange(handler, part2, first ? 32 : 16));

        // Only a card holding Kx can return RndA rotated. A mismatch throws before any session is
        // started.
        if (!Arrays.equals(first ? Arrays.copyOfRange(answer, 4, 20) : answer, rotate(rndA))) {
            throw new SecurityException(Error.MISMATCH_IN_RANDOM_CHALLENGE);
        }
        MFPSecureSessionData session = new MFPSecureSessionData(
                first ? Arrays.copyOf(answer, 4) : previous.getTransactionIdentifier(),
                first ? 0 : previous.getCommandCounter(),
                aes.getNISTCMAC(key, sessionVector(SV1_LABEL, rndA, rndB)),
                aes.getNISTCMAC(key, sessionVector(SV2_LABEL, rndA, rndB)));
        // The same session object goes to the manager and to the secure messaging, so counter
        // increments show in both.
        MFPSecureMessagingManager.getIns().startSession(keyNo, session, new MFPAESSecureMessaging(session, aes));
    }

    /** The reader's random number: the one given (16 bytes), or a fresh one. */
    static byte[] readerRandom(ICrypto crypto, byte[] rndA) {
        // Throws on wrong length rather than truncating or padding.
        if (rndA != null && rndA.length != 16) {
            throw new UsageException(Error.INVALID_PARAMS);
        }
        return rndA == null ? crypto.generateRandom(16) : rndA;
    }

    /** Ends the session before an authentication and gives its data, which NonFirst goes on with. */
    static MFPSecureSessionData endSession(boolean first) {
        MFPSecureMessagingManager manager = MFPSecureMessagingManager.getIns();
        MFPSecureSessionData previous = manager.getSecureSessionData();
        // Throws before the reset, so a NonFirst without a session leaves the state untouched.
        if (!first && previous == null) {
            throw new UsageException(Error.ERROR_IN_NONFIRST_AUTH);
        }
        manager.resetAuthStateAndClearSecureSessionData();
        return previous;
    }

    static byte[] exchange(MIFAREPrimeAPDUHandler handler, MIFAREPrimeAPDU apdu, int length) {
        ResponseAPDU response = handler.transceive(apdu);
        Error.checkForISO7816Error(response.getResponseCode());
        // The length must match exactly. A short or long answer throws before any decryption.
        if (response.getResponseData() == null || response.getResponseData().length != length) {
            throw new InvalidResponseLengthException(Error.INVALID_LENGTH_RESPONSE_RECEIVED);
        }
        return response.getResponseData();
    }

    /** The bytes rotated left by one byte. */
    static byte[] rotate(byte[] data) {
        // Needs at least one byte. The copy runs one past the end and that last slot is filled
        // with data[0]. Example: 01 02 03 gives 02 03 01.
        byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    static byte[] sessionVector(byte[] label, byte[] rndA, byte[] rndB) {
        // 32 bytes: label (6), RndA[0..1] at 6, RndA[2..7] XOR RndB[0..5] at 8, RndB[6..15] at 14,
        // RndA[8..15] at 24.
        byte[] vector = Arrays.copyOf(label, 32);
        System.arraycopy(rndA, 0, vector, 6, 8);
        for (int i = 0; i < 6; i++) {
            vector[8 + i] ^= rndB[i];
        }
        System.arraycopy(rndB, 6, vector, 14, 10);
        System.arraycopy(rndA, 8, vector, 24, 8);
        return vector;
    }
}
