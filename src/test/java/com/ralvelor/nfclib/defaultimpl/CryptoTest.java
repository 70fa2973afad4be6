/*
 * Tests the default crypto module from CustomModules against published vectors. It covers the
 * CRC_A and CRC-32 values and checks, random bytes, AES in ECB and CBC, the CBC-MAC and NIST CMAC
 * forms, the two padding methods, and the refusal of bad lengths and of the 3DES and ECDSA entry
 * points. Several of the MAC checks run under every CryptAlgoMode, so a MAC must not depend on the
 * mode its gram was made for.
 */
package com.ralvelor.nfclib.defaultimpl;

import static org.junit.Assert.*;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICrypto.CryptAlgoMode;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ICryptoGram.PaddingMethod;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private final ICrypto crypto = new CustomModules().getCrypto();
    // RFC 4493 key and message (examples 2-4 take its first 16, 40 and 64 bytes)
    private static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] MSG = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

    /**
     * Turns even-length hex into bytes. The 0x10 prefix keeps leading zero bytes and a positive
     * sign, so toByteArray adds no sign byte and dropping its first byte leaves only the data,
     * e.g. "00ff" becomes 0x1000ff, then bytes 10 00 ff, then 00 ff.
     */
    static byte[] hex(String s) {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private IKeyData key(ICryptoGram gram) {
        return gram.getKeyInfo(KEY);
    }

    @Test
    public void crcValues() {
        // CRC_A examples of ISO/IEC 14443-3 annex B, sent low byte first
        assertEquals(0x1EA0, crypto.crc16(new byte[2]));
        assertEquals(0xCF26, crypto.crc16(new byte[]{0x12, 0x34}));
        CRC32 zip = new CRC32();
        zip.update(MSG);
        // crc32 must equal the bitwise complement of java.util.zip.CRC32, which is the register
        // before its final inversion.
        assertEquals((int) ~zip.getValue(), crypto.crc32(MSG));
    }

    @Test
    public void crcChecksRejectBadAndShortData() {
        // The data is followed by its CRC_A sent low byte first: 12 34 gives 0xCF26, which is sent
        // as 26 CF, so the check passes, while 12 35 fails it.
        assertTrue(crypto.checkCRC16(new byte[]{0x12, 0x34, 0x26, (byte) 0xCF}));
        assertFalse(crypto.checkCRC16(new byte[]{0x12, 0x35, 0x26, (byte) 0xCF}));
        // These two bytes are the CRC_A start value 0x6363 sent low byte first, which is the CRC
        // of empty data, yet they are refused, so a frame needs a payload besides its CRC.
        assertFalse(crypto.checkCRC16(new byte[]{0x63, 0x63}));
        assertFalse(crypto.checkCRC16(null));
        // checkCRC32 accepts the message followed by intToBytes(crc32, 4) and refuses it once a
        // bit of the last byte is flipped.
        byte[] framed = CustomModules.getUtility().append(MSG, CustomModules.getUtility().intToBytes(crypto.crc32(MSG), 4));
        assertTrue(crypto.checkCRC32(framed));
        framed[framed.length - 1] ^= 1;
        assertFalse(crypto.checkCRC32(framed));
        assertFalse(crypto.checkCRC32(new byte[3]));
        assertFalse(crypto.checkCRC32(null));
    }

    @Test
    public void randomBytes() {
        byte[] r = crypto.generateRandom(16);
        assertEquals(16, r.length);
        // Two 16-byte draws are equal with a chance of 2^-128, so equality means the source
        // repeats.
        assertFalse(Arrays.equals(r, crypto.generateRandom(16)));
    }

    @Test
    public void aesEncryptDecrypt() {
        // FIPS-197 appendix C.1
        ICryptoGram ecb = crypto.getAESCrypto(CryptAlgoMode.ECB);
        IKeyData k = ecb.getKeyInfo(hex("000102030405060708090a0b0c0d0e0f"));
        byte[] plain = hex("00112233445566778899aabbccddeeff");
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), ecb.encrypt(k, null, plain));
        assertArrayEquals(plain, ecb.decrypt(k, null, hex("69c4e0d86a7b0430d8cdb78070b4c55a")));
        ICryptoGram cbc = crypto.getAESCrypto(CryptAlgoMode.CBC);
        byte[] iv = Arrays.copyOf(MSG, 16);
        byte[] enc = cbc.encrypt(key(cbc), iv, MSG);
        // The first CBC cipher block must equal the ECB encryption of the IV XOR the first
        // plaintext block, under the same RFC key.
        assertArrayEquals(ecb.encrypt(key(ecb), null, CustomModules.getUtility().xor(iv, plainBlock(0))), Arrays.copyOf(enc, 16));
        assertArrayEquals(MSG, cbc.decrypt(key(cbc), iv, enc));
        assertEquals(16, cbc.getBlockSize());
    }

    private static byte[] plainBlock(int i) {
        return Arrays.copyOfRange(MSG, i * 16, i * 16 + 16);
    }

    @Test
    public void cbcMacFormsAgreeInBothModes() {
        ICryptoGram ecb = crypto.getAESCrypto(CryptAlgoMode.ECB);
        ICryptoGram cbc = crypto.getAESCrypto(CryptAlgoMode.CBC);
        byte[] data = Arrays.copyOf(MSG, 40);
        // In the CBC-MAC form, zero padding (METHOD1) takes the 40 bytes to 48 and they are
        // encrypted with a null IV; getCMAC must return the last block, bytes 32 to 47, in either
        // mode.
        byte[] enc = cbc.encrypt(key(cbc), null, ecb.addPadding(data, PaddingMethod.METHOD1, 0));
        byte[] last = Arrays.copyOfRange(enc, 32, 48);
        assertArrayEquals(last, ecb.getCMAC(key(ecb), data));
        assertArrayEquals(last, cbc.getCMAC(key(cbc), data));
        byte[] iv = plainBlock(3);
        // With an IV the same holds for all 64 bytes: the MAC is the fourth cipher block, bytes 48
        // to 63.
        enc = cbc.encrypt(key(cbc), iv, MSG);
        assertArrayEquals(Arrays.copyOfRange(enc, 48, 64), cbc.getCMAC(key(cbc), MSG, iv));
    }

    @Test
    public void nistCmacMatchesRfc4493InBothModes() {
        String[] macs = {"bb1d6929e95937287fa37d129b756746", "070a16b46b4d4144f79bdd9dd04a287c",
                "dfa66747de9ae63030ca32611497c827", "51f0bebf7e3b9d92fc49741779363cfe"};
        // These are the lengths of RFC 4493 examples 1 to 4: empty, one block, a partial third
        // block, and four full blocks.
        int[] lengths = {0, 16, 40, 64};
        for (CryptAlgoMode mode : CryptAlgoMode.values()) {
            ICryptoGram gram = crypto.getAESCrypto(mode);
            for (int i = 0; i < macs.length; i++) {
                assertArrayEquals(mode + " " + lengths[i], hex(macs[i]),
                        gram.getNISTCMAC(key(gram), Arrays.copyOf(MSG, lengths[i])));
            }
        }
    }

    @Test
    public void cmacImplMatchesRfc4493BeyondTwoBlocksInBothModes() {
        for (CryptAlgoMode mode : CryptAlgoMode.values()) {
            // Built directly to check its own getCMAC, with a null third argument, on the 40-byte
            // and 64-byte cases, which end in a partial and a full last block.
            CmacCryptoImpl impl = new CmacCryptoImpl(mode, CustomModules.getUtility());
            assertArrayEquals(mode + " 40", hex("dfa66747de9ae63030ca32611497c827"),
                    impl.getCMAC(key(impl), Arrays.copyOf(MSG, 40), null));
            assertArrayEquals(mode + " 64", hex("51f0bebf7e3b9d92fc49741779363cfe"), impl.getCMAC(key(impl), MSG, null));
        }
    }

    @Test
    public void paddingMethods() {
        ICryptoGram gram = crypto.getAESCrypto(CryptAlgoMode.ECB);
        byte[] five = {1, 2, 3, 4, 5};
        byte[] one = Arrays.copyOf(five, 16);
        assertArrayEquals(one, gram.addPadding(five, PaddingMethod.METHOD1, 0));
        one[5] = (byte) 0x80;
        // METHOD2 puts 0x80 right after the data, at index 5, with zeros after it; METHOD1 above
        // fills with zeros only.
        assertArrayEquals(one, gram.addPadding(five, PaddingMethod.METHOD2, 0));
        byte[] block = plainBlock(0);
        // With a last argument of 0, a full block stays as it is under METHOD2; with 1, a further
        // block starting with 0x80 is added, giving 32 bytes.
        assertArrayEquals(block, gram.addPadding(block, PaddingMethod.METHOD2, 0));
        byte[] two = Arrays.copyOf(block, 32);
        two[16] = (byte) 0x80;
        assertArrayEquals(two, gram.addPadding(block, PaddingMethod.METHOD2, 1));
        // Empty input stays empty, so no padding block is made from nothing.
        assertEquals(0, gram.addPadding(new byte[0], PaddingMethod.METHOD2, 0).length);
    }

    @Test
    public void badLengthsRefused() {
        ICryptoGram gram = crypto.getAESCrypto(CryptAlgoMode.CBC);
        // 15 bytes are not a whole 16-byte block, and below, a 5-byte key is not an AES key
        // length; both throw SecurityException.
        assertThrows(SecurityException.class, () -> gram.encrypt(key(gram), null, new byte[15]));
        assertThrows(SecurityException.class, () -> gram.decrypt(gram.getKeyInfo(new byte[5]), null, new byte[16]));
    }

    @Test
    public void hiddenAlgorithmNamesRefuse() {
        // 3DES and ECDSA name their algorithms through hidden strings, which stay blank
        assertThrows(SecurityException.class, () -> crypto.getTripleDESCrypto(CryptAlgoMode.ECB));
        // CBC is refused like ECB, when the gram is requested and before any key is given.
        assertThrows(SecurityException.class, () -> crypto.getTripleDESCrypto(CryptAlgoMode.CBC));
        // The ECDSA check fails with NoSuchAlgorithmException even with a null first argument, so
        // it fails before that argument is read.
        assertThrows(NoSuchAlgorithmException.class, () -> Crypto.checkEcdsaSignature(null, new byte[32], MSG));
    }
}
