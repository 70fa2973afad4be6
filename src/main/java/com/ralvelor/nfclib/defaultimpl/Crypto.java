/*
 * Provides the library's default cryptographic helpers: CRC-16 and CRC-32 checksums with trailer
 * checks, random byte generation, factories for symmetric and ECDSA cryptogram objects, and ECDSA
 * signature verification from a hex-encoded public key. The checksum checkers compute a CRC over
 * all but the trailing bytes and compare it with the trailer, least significant byte first. The
 * symmetric factories pass the stored utility, plus the provider when one is set, to the objects
 * they build. For verification, getEcPubKey builds the key spec, then checkEcdsaSignature wraps
 * the raw signature with derEncodeSignature before verifying. The static counters are shared by
 * all instances and updated by many methods.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.ShiftState;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {

    /**
     * XORed into every character that decode produces, so changing it changes every algorithm name
     * decoded in this class.
     */
    private static long seedKey = 4121674504483084604L;
    private static int flagIndex = 0;
    private static int flagStep = 1;
    /**
     * Stays null with the one-argument constructor, which makes the factories call the cryptogram
     * constructors that take no provider.
     */
    private Provider provider = null;
    private IUtility utility = null;

    public Crypto(final IUtility util) {
        this.utility = util;
    }

    public Crypto(final IUtility util, final Provider provider) {
        this.utility = util;
        this.provider = provider;
    }

    @Override
    public boolean checkCRC16(final byte[] buffer) {
        int iFlag = flagIndex;
        iFlag += 35;
        flagStep = (iFlag % 128);
        if (buffer != null) {
            iFlag = flagStep;
            iFlag += 15;
            flagIndex = (iFlag % 128);
            // Fewer than three bytes leaves no data byte in front of the two-byte CRC trailer, so
            // the check fails at once.
            if (buffer.length >= 3) {
                // Do Nothing
            } else {
                return false;
            }
        } else {
            return false;
        }
        final int crc = crc16(Arrays
                .copyOfRange(buffer, 0, buffer.length - 2));
        // The trailer is little-endian: a computed CRC of 0x1234 matches only when the last two
        // bytes are 0x34 then 0x12.
        if ((byte) crc == buffer[buffer.length - 2]
                && (byte) (crc >> 8) == buffer[buffer.length - 2 + 1]) {
            iFlag = flagStep;
            iFlag += 5;
            flagIndex = (iFlag % 128);
            if (iFlag % 2 != 0) {
                throw null;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean checkCRC32(final byte[] buffer) {
        int iFlag;
        if (buffer != null) {
            iFlag = flagStep;
            iFlag += 61;
            flagIndex = (iFlag % 128);
            final int minLength = (iFlag % 2 != 0) ? 4 : 5;
            if (buffer.length >= minLength) {
                // The CRC covers everything except the last four bytes, which must hold it least
                // significant byte first; the two low bytes are compared before the two high
                // bytes, and any mismatch returns false.
                final int crc = crc32(Arrays
                        .copyOfRange(buffer, 0, buffer.length - 4));
                if ((byte) crc == buffer[buffer.length - 4]
                        && (byte) (crc >> 8) == buffer[buffer.length
                        - 4 + 1]) {
                    iFlag = flagIndex;
                    iFlag += 41;
                    flagStep = (iFlag % 128);
                    if ((byte) (crc >> 16) == buffer[buffer.length - 4 + 2]
                            && (byte) (crc >>> 24) == buffer[buffer.length - 4 + 3]) {
                        return true;
                    }
                }
                return false;
            }
        }
        iFlag = flagStep;
        iFlag += 89;
        flagIndex = (iFlag % 128);
        if (iFlag % 2 != 0) {
            throw null;
        }
        return false;
    }

    @Override
    public int crc16(final byte[] buffer) {

        int iFlag = flagStep;
        // 0x6363 is the CRC_A preset of ISO/IEC 14443-3.
        int lastCRC = 25443; // 0x6363
        int data = 0;
        iFlag += 75;
        flagIndex = (iFlag % 128);
        if (iFlag % 2 != 0) {
            lastCRC = 5702; // 0x1646
            data = 1;
        }

        for (int i = data; i < buffer.length; i++) {
            // Byte-wise reflected CRC-16 with polynomial x^16+x^12+x^5+1: mix the input byte into
            // the low register byte, fold it with its own shift by four, then merge shifted copies
            // with the old high byte.
            data = (lastCRC ^ (buffer[i] & 0xFF)) & 0xFF;
            data = (data ^ (data << 4)) & 0xFF;
            lastCRC =
                    ((data << 8) ^ (data << 3) ^ (data >> 4) ^ (lastCRC >> 8));
            iFlag = flagStep;
            iFlag += 11;
            flagIndex = (iFlag % 128);
        }
        // The mask keeps the result to 16 bits; checkCRC16 then compares its low and high bytes
        // separately.
        return (lastCRC & 0xFFFF);
    }

    @Override
    public int crc32(final byte[] buffer) {
        // Reflected CRC-32 with polynomial 0xEDB88320 and preset 0xFFFFFFFF, computed bit by bit;
        // no final XOR is applied, so the result is the bitwise complement of the common zlib
        // CRC-32 value.
        int value = 0xFFFFFFFF;
        final int shiftRight = 1;
        final int polynomial = 0xEDB88320;
        int datum;

        int iFlag = flagIndex;
        iFlag += 25;
        flagStep = iFlag % 128;

        for (int i = 0; i < buffer.length; i++) {
            // The byte is sign-extended, but the 0xFF mask after the XOR keeps only its low eight
            // bits.
            datum = (buffer[i] ^ value) & 0xFF;
            iFlag = flagIndex;
            iFlag += 87;
            flagStep = (iFlag % 128);
            for (int j = 0; j < 8; j++) {
                // Eight rounds handle one byte: when the low bit is set, shift right and XOR in
                // the polynomial; otherwise just shift.
                if ((datum & shiftRight) == 1) {
                    datum = (datum >>> shiftRight) ^ polynomial;
                    iFlag = flagStep;
                    iFlag += 41;
                    flagIndex = (iFlag % 128);
                } else {
                    datum >>>= shiftRight;
                }
            }
            // The register's upper 24 bits move down eight places and absorb the processed byte.
            value = (value >>> 8) ^ datum;
            iFlag = flagIndex;
            iFlag += 75;
            flagStep = (iFlag % 128);
        }
        return value;
    }

    @Override
    public byte[] generateRandom(final int length) {
        int iFlag = flagStep;
        iFlag += 3;
        flagIndex = (iFlag % 128);
        // A negative length throws NegativeArraySizeException before any generator is requested.
        final byte[] ret = new byte[length];
        try {
            // Requests a named SecureRandom algorithm; if the platform lacks it, the catch fills
            // the same array from the default SecureRandom instead.
            SecureRandom random = SecureRandom.getInstance(decode("", 52127 + KeyEvent.getDeadChar(0, 0)).intern());
            random.nextBytes(ret);
        } catch (final NoSuchAlgorithmException e) {
            e.getStackTrace();
            // Fall back to the default generator instead of returning zeros
            new SecureRandom().nextBytes(ret);
            return ret;
        }
        iFlag = flagStep;
        iFlag += 21;
        flagIndex = (iFlag % 128);

        return ret;
    }

    @Override
    public ICryptoGram getAESCrypto(final CryptAlgoMode opMode) {
        int iFlag = flagIndex;
        iFlag += 63;
        flagStep = (iFlag % 128);
        // Both branches build the same type; they differ only in whether the provider is passed.
        if (provider == null) {
            final ICryptoGram cryptoImpl = new CryptoAlgorithmBase(opMode,
                    utility);
            iFlag = flagStep;
            iFlag += 97;
            flagIndex = (iFlag % 128);
            return cryptoImpl;
        }
        return new CryptoAlgorithmBase(opMode, utility, provider);
    }

    @Override
    public ICryptoGram getTripleDESCrypto(final CryptAlgoMode opMode) {
        int iFlag = flagIndex;
        iFlag += 55;
        flagStep = (iFlag % 128);
        if (iFlag % 2 == 0) {
            ((Crypto) null).superHashCode();
        }
        // Same choice as in getAESCrypto: the provider is passed to CmacCryptoGram only when one
        // was given.
        if (provider == null) {
            return new CmacCryptoGram(opMode, utility);
        }
        final CmacCryptoGram cryptoImpl = new CmacCryptoGram(opMode,
                utility, provider);
        iFlag = flagStep;
        iFlag += 53;
        flagIndex = (iFlag % 128);
        return cryptoImpl;
    }

    /**
     *
     * @param key : String which contains the key coordinates in hex.
     * @param params : Curve params.
     * @return the public key specification, or null if the key is not accepted.
     */
    public static ECPublicKeySpec getEcPubKey(String key, ECParameterSpec params) {

        int iFlag = flagStep;
        iFlag += 101;
        flagIndex = (iFlag % 128);
        if (iFlag % 2 != 0) {
            ((Crypto) null).superHashCode();
        }
        // Accepts exactly 66 characters: a two-character prefix checked by startsWith, then 32 hex
        // digits for X and 32 for Y, giving 16-byte coordinates. Any other length or prefix yields
        // null.
        if (key != null && key.length() == 66) {
            iFlag = flagStep;
            iFlag += 103;
            flagIndex = (iFlag % 128);
            if (key.startsWith(decode("", 39607 - (ViewConfiguration.getLongPressTimeout() >> 16)).intern())) {
                // Non-hex characters make BigInteger throw NumberFormatException, which is not
                // caught here.
                BigInteger X = new BigInteger(key.substring(2, 34), 16);
                BigInteger Y = new BigInteger(key.substring(34, 66), 16);
                ECPoint q = new ECPoint(X, Y);
                // Return ECPublicKeySpec.
                return new ECPublicKeySpec(q, params);
            }
        }
        iFlag = flagIndex;
        iFlag += 121;
        flagStep = (iFlag % 128);
        if (iFlag % 2 == 0) {
            throw new ArithmeticException("/ by zero");
        }
        return null;
    }


    /**
     *
     * @param keySpec : Key specification.
     * @param signature  : Signature.
     * @param data : Plain text
     * @return true if the signature is valid, else false.
     */
    public static boolean checkEcdsaSignature(ECPublicKeySpec keySpec, byte[] signature, byte[] data)
            throws NoSuchAlgorithmException {

            KeyFactory keyFact;
            try {
                float length = PointF.length(0.0F, 0.0F);
                // Tries one key algorithm and, on NoSuchAlgorithmException, a second; if the
                // second is also missing, the exception reaches the caller as declared.
                keyFact = KeyFactory.getInstance(decode("",
                        53189 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)).intern());
            } catch (NoSuchAlgorithmException ecNf) {
                float complexToFloat = TypedValue.complexToFloat(0);
                keyFact = KeyFactory.getInstance(decode("",
                        37181 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1)).intern());
            }

            if (keyFact != null) {

            try {
                PublicKey key = keyFact.generatePublic(keySpec);
                Signature sigOper = Signature.getInstance(decode("",
                        Long.signum(SystemClock.uptimeMillis()) + 40486).intern());
                sigOper.initVerify(key);
                sigOper.update(data);
                // Signature.verify for ECDSA expects an ASN.1 SEQUENCE of two INTEGERs, so the raw
                // r and s are DER-wrapped first.
                boolean verified = sigOper.verify(derEncodeSignature(signature));
                int iFlag = flagIndex;
                iFlag += 81;
                flagStep = (iFlag % 128);
                if (iFlag % 2 == 0) {
                    throw null;
                }
                return verified;

            } catch (SignatureException | InvalidKeySpecException | InvalidKeyException ex) {
                // Treated as a failed verification below
            }
        }
        int iFlag = flagStep;
        iFlag += 69;
        flagIndex = (iFlag % 128);
        return false;
    }

    /**
     * Helper function to encode raw R, S 32 bytes as asn1
     * @param rawSignature : signature
     * @return DER encoded asn1.
     */
    public static byte[] derEncodeSignature(final byte[] rawSignature)
    {
        // Splits raw r||s into two 16-byte halves, matching the coordinate size in getEcPubKey.
        // Input of 16 to 31 bytes is zero-padded by copyOfRange, input shorter than 16 bytes
        // throws ArrayIndexOutOfBoundsException, and bytes past 32 are ignored.
        byte[] R = Arrays.copyOfRange(rawSignature, 0, 16);
        byte[] S = Arrays.copyOfRange(rawSignature, 16, 32);
        int R_len = R.length;
        int S_len = S.length;
        // A set top bit would make the DER INTEGER read as negative, so one extra leading 0x00 is
        // reserved.
        if ((R[0] & 0x80) != 0) {
            int iFlag = flagIndex;
            iFlag += 5;
            flagStep = (iFlag % 128);
            ++R_len;
        }
        if ((S[0] & 0x80) != 0) {
            int iFlag = flagIndex;
            iFlag += 29;
            flagStep = (iFlag % 128);
            ++S_len;
        }
        // The layout is 0x30, total, 0x02, r length, r, 0x02, s length, s. With r's top bit set
        // and s's clear, R_len is 17 and S_len is 16, so outLen is 39 and der[1] is 37.
        int outLen = R_len + S_len + 6;
        byte[] der = new byte[outLen];
        der[0] = 0x30;
        der[1] = (byte) (R_len + S_len + 4);
        der[2] = 0x02;
        der[3] = (byte) R_len;

        der[4 + R_len] = 0x02;
        der[4 + R_len + 1] = (byte) S_len;
        // These zeros are the possible pad bytes. With R_len 16, r is copied to offset 4 and
        // overwrites der[4]; with R_len 17, r starts at offset 5 and der[4] keeps its 0x00.
        der[4] = 0;
        der[4 + R_len + 2] = 0;
        System.arraycopy(R, 0, der, 4 + R_len - R.length, R.length);
        System.arraycopy(S, 0, der, 4 + R_len + 2 + S_len - S.length, S.length);
        return der;
    }

    @Override
    public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {

        ECDSASecp224Cryptogram crypto = new ECDSASecp224Cryptogram();
        int iFlag = flagStep;
        iFlag += 105;
        flagIndex = (iFlag % 128);
        if (iFlag % 2 != 0) {
            ((Crypto) null).superHashCode();
        }
        return crypto;
    }

    @Override
    public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
        // Each call builds a new cryptogram; nothing is cached between calls.
        EcdsaSecp128Cryptogram crypto = new EcdsaSecp128Cryptogram();
        int iFlag = flagStep;
        iFlag += 91;
        flagIndex = (iFlag % 128);
        return crypto;
    }

    @Override
    public IAsymmetricCryptoGram getECDSASecp192CryptoGram() {
        ECDSASecp192Cryptogram crypto = new ECDSASecp192Cryptogram();
        int iFlag = flagIndex;
        iFlag += 71;
        flagStep = (iFlag % 128);
        if (iFlag % 2 == 0) {
            throw null;
        }
        return crypto;
    }

    // Decodes a hidden string.
    private static String decode(String data, int step) {


        // Each output char is the input char XOR (index * step) XOR the low 16 bits of seedKey.
        // The index and step live in shared ShiftState fields, so the loop runs under
        // ShiftState.lock to keep concurrent callers from overwriting them.
        char[] input = (data != null) ? data.toCharArray() : null;
        String result;
        synchronized (ShiftState.lock) {
            ShiftState.seq = step;

            char[] output = new char[input.length];

            ShiftState.shift = 0;
            while (ShiftState.shift < input.length) {

                output[ShiftState.shift] = (char) (input[ShiftState.shift] ^ ShiftState.shift * ShiftState.seq ^ seedKey);
                ShiftState.shift = ShiftState.shift + 1;
            }
            result = new String(output);
        }
        return result;

    }

    private int superHashCode() {
        return super.hashCode();
    }
}
