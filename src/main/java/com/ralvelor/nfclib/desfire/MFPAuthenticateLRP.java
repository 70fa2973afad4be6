package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * LRP authentication (DESFire Light / NTAG 424 DNA data sheets, LRP of AN12304): AuthenticateLRPFirst
 * (71 with PCDcap2.1 = 02) starts a session, AuthenticateLRPNonFirst (77) renews its key and keeps its
 * transaction identifier and command counter. Part 1 gets AuthMode 01 || RndB in plain with 91 AF;
 * part 2 (AF) sends RndA || MAC_LRP(SesAuthMACKey, RndA || RndB) and gets, for First,
 * PICCData = E_LRP(SesAuthENCKey, TI || PDcap2 || PCDcap2) || MAC_LRP(SesAuthMACKey, RndB || RndA ||
 * PICCData), for NonFirst MAC_LRP(SesAuthMACKey, RndB || RndA). SesAuthMasterKey = MAC_LRP(Kx, SV)
 * with SV = 00 01 00 80 || RndA[15..14] || (RndA[13..8] XOR RndB[15..10]) || RndB[9..0] ||
 * RndA[7..0] || 96 69; its updated keys 0 and 1 are SesAuthMACKey and SesAuthENCKey. PICCData takes
 * the encryption counter 0, so secure messaging goes on from 1 after First, from 0 after NonFirst.
 */
class MFPAuthenticateLRP {
    private static final byte[] SV_END = {(byte) 0x96, 0x69};

    private final ICrypto crypto;

    MFPAuthenticateLRP(ICrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * @param rndA the reader's random number (16 bytes), null for a fresh one
     */
    void authenticate(boolean first, int keyNo, byte[] key, byte[] rndA) {
        ParameterValidator.validateGetKeyVersionKeyNumber(keyNo);
        // LRP takes the raw 16-byte key, not an IKeyData.
        if (key == null || key.length != 16) {
            throw new UsageException(Error.INVALID_KEY_LENGTH_16_BYTES);
        }
        rndA = MFPAuthenticateEV2.readerRandom(crypto, rndA);
        MFPSecureSessionData previous = MFPAuthenticateEV2.endSession(first);
        IUtility utility = CustomModules.getUtility();
        MIFAREPrimeAPDUHandler handler = new MIFAREPrimeAPDUHandler();

        MIFAREPrimeAPDU part1 = new MIFAREPrimeAPDU((byte) 0x90, (byte) (first ? 0x71 : 0x77), (byte) 0, (byte) 0);
        // First ends with PCDcap2.1 = 02, which asks for LRP.
        part1.setCommandData(first ? new byte[]{(byte) keyNo, 1, 2} : new byte[]{(byte) keyNo});
        byte[] answer1 = MFPAuthenticateEV2.exchange(handler, part1, 17);
        // AuthMode 01 marks an LRP answer. Anything else ends the authentication here.
        if (answer1[0] != 1) {
            throw new SecurityException(Error.INVALID_RESPONSE_RECEIVED);
        }
        byte[] rndB = Arrays.copyOfRange(answer1, 1, 17);
        // Dropping the label's A5 5A leaves 30 bytes from 00 01 00 80. With 96 69 that makes 32.
        byte[] sv = utility.append(Arrays.copyOfRange(MFPAuthenticateEV2.sessionVector(MFPAuthenticateEV2.SV1_LABEL,
                rndA, rndB), 2, 32), SV_END);
        byte[] master = new Lrp_CMAC(key, 0).doMac(sv);
        // MACs under updated key 0 of the master key are MAC_LRP(SesAuthMACKey, ...).
        Lrp_CMAC mac = new Lrp_CMAC(master, 0);
        MIFAREPrimeAPDU part2 = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_ADDITIONAL_FRAME, (byte) 0, (byte) 0);
        part2.setCommandData(utility.append(rndA, mac.doMac(utility.append(rndA, rndB))));
        byte[] answer2 = MFPAuthenticateEV2.exchange(handler, part2, first ? 32 : 16);
        // Null for NonFirst, whose MAC covers only RndB || RndA.
        byte[] piccData = first ? Arrays.copyOf(answer2, 16) : null;
        if (!Arrays.equals(Arrays.copyOfRange(answer2, answer2.length - 16, answer2.length),
                mac.doMac(utility.append(rndB, rndA, piccData)))) {
            throw new SecurityException(Error.MISMATCH_IN_RANDOM_CHALLENGE);
        }
        byte[] ti;
        try {
            // PICCData is deciphered under updated key 1 (SesAuthENCKey) at encryption counter 0.
            // Its first 4 bytes are TI.
            ti = first ? Arrays.copyOf(new Lrp_LRICB(master, 1).doDec(new byte[4], 8, piccData, false), 4)
                    : previous.getTransactionIdentifier();
        } catch (Exception e) {
            // Any decryption failure is reported as a security failure.
            throw new SecurityException(e);
        }
        // The master key is stored as both keys. LRP messaging derives its keys through
        // getSecureSessionMasterKeyLRP.
        MFPSecureSessionData session = new MFPSecureSessionData(ti, first ? 0 : previous.getCommandCounter(), master, master);
        // Starts at 1 after First because PICCData already used counter 0.
        MFPSecureMessagingManager.getIns().startSession(keyNo, session, new MFPLRPSecureMessaging(session,
                crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB)).initializeEncryptionDecryptionCounterBy(first ? 1 : 0));
    }
}
