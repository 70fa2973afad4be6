/*
 * Runs one test that checks three LRP primitives against fixed hex vectors: an evaluation over the
 * two input bytes 1359, a CMAC over six bytes, and an LRICB encryption whose output is then
 * decrypted back to the original plaintext.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HexFormat;

/** The LRP of AN12304 against the application note's example values. */
public class LrpTest {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    @Test
    public void evaluationMacAndLricbGiveTheApplicationNotesValues() throws Exception {
        Lrp_Eval eval = new Lrp_Eval(HEX.parseHex("567826B8DA8E768432A9548DBE4AA3A0"));
        eval.generateSecretPlaintexts(2);
        assertEquals("1BA2C0C578996BC497DD181C6885A9DD", HEX.formatHex(eval.doEval(HEX.parseHex("1359"), 4, true)));
        assertEquals("AD8595E0B49C5C0DB18E77355F5AAFF6", HEX.formatHex(
                new Lrp_CMAC(HEX.parseHex("8195088CE6C393708EBBE6C7914ECB0B"), 0).doMac(HEX.parseHex("BBD5B85772C7"))));
        Lrp_LRICB lricb = new Lrp_LRICB(HEX.parseHex("E0C4935FF0C254CD2CEF8FDDC32460CF"), 0);
        byte[] plain = HEX.parseHex("012D7F1653CAF6503C6AB0C1010E8CB0");
        byte[] cipher = lricb.doEnc(HEX.parseHex("C3315DBF"), 8, plain, true);
        // A 16-byte plaintext comes back as 32 bytes of ciphertext.
        assertEquals("FCBBACAA4F29182464F99DE41085266F480E863E487BAAF687B43ED1ECE0D623", HEX.formatHex(cipher));
        // Decryption is given the same counter bytes C3315DBF and the same other arguments as the
        // encryption above.
        assertEquals(HEX.formatHex(plain), HEX.formatHex(lricb.doDec(HEX.parseHex("C3315DBF"), 8, cipher, true)));
    }
}
