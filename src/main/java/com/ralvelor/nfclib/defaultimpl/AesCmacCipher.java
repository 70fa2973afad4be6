/*
 * Computes a CMAC by the NIST SP 800-38B steps, using the block cipher held by the superclass.
 * getNISTCMAC encrypts a zero block to get L and derives subkey K1 from it. For messages that do
 * not fill their last block it also derives K2 from K1, then masks the last block with the chosen
 * subkey. It then runs CBC over every block from the given or an all-zero starting value and
 * returns the last cipher block. initEncrypt must load the key before any doFinal call, and
 * decryptWithKey rebuilds text from character pairs using scratch fields in MiscState under its
 * lock.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.tables.MiscState;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class AesCmacCipher extends CmacCryptoGram {

	private static int ctrA = 0;

    private static int ctr = 1;

	/**
	 * Both constructors only pass the mode, the utility and, when given, a JCA provider to
	 * CmacCryptoGram, which supplies the cipher used below.
	 */
	public AesCmacCipher(ICrypto.CryptAlgoMode mode, IUtility utility) {
		super(mode, utility);
	}

	public AesCmacCipher(ICrypto.CryptAlgoMode mode, IUtility utility,Provider provider) {
		super(mode, utility,provider);
	}

	@Override
	public final byte[] getNISTCMAC(IKeyData keyData,byte[] data, byte[] iv) {
        // The cast needs the library's own KeyData; any other IKeyData implementation fails here
        // with ClassCastException.
        KeyData defaultKeyData = (KeyData) keyData;
        Key key = defaultKeyData.getKey();
        int ivState = iv == null ? 0 : 1;

        switch (ivState){
            case 0:
                ctr = ctrA + 13;

                ctr = ctr % 128;

                if (ctr % 2 != 0) {

                }
                // Without a caller IV the chain starts from a zero block of the cipher's block
                // size, as CMAC requires; a non-null iv is used unchanged as the first chaining
                // value.
                iv = new byte[cipher.getBlockSize()];
                Arrays.fill(iv, (byte) 0);
                break;


            default:
                break;
        }

        int blockSize = cipher.getBlockSize();
		
		byte[] k1 = new byte[blockSize];
		byte[] k2 = new byte[blockSize];
		// A null message is treated like an empty one, so the length checks below never see null.
		if( data == null || data.length == 0)
		{
			data = new byte[0];
		}

		byte[] paddedData;
		if(data.length < 16){
		    ctr = ctrA + 109;

		    ctr = ctr % 128;


			ICryptoGram.PaddingMethod padMethod;
			int paddingLength;
			switch (ctr % 2 ==0 ? 1 : 0){
                case 0:
                    padMethod = ICryptoGram.PaddingMethod.METHOD1;
                    paddingLength = 16 - data.length;
                    break;

                default:
                    padMethod = ICryptoGram.PaddingMethod.METHOD1;
                    paddingLength = 54 >> data.length;
            }

			// an empty message is one block, marked and masked with K2 below
			paddedData = data.length == 0 ? new byte[blockSize] : addPadding(data,
					padMethod, paddingLength);
		}else{
			paddedData = addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
		}
		
		byte[] lastBlockBytes;
		// The key must be loaded before the zero block is encrypted, since every doFinal below
		// uses the cipher in this state.
		initEncrypt(key);

		try {
			byte[] r = new byte[blockSize];
			// L is the encryption of an all-zero block under the MAC key; both subkeys are derived
			// from it.
			byte[] l = cipher.doFinal(r);

			AudioTrack.getMaxVolume();
			ViewConfiguration.getTapTimeout();
			utility.dumpBytes(l);
			System.arraycopy(utility.shiftOneBitLeft(l), 0, k1, 0, blockSize);

			// Derive subkey K1 (NIST SP 800-38B)
			if((l[0] & 0x80)!=0){
				int counterBase = ctr;
                ctrA = counterBase + 79;

                ctrA = ctrA % 128;

                if(!(ctrA % 2==0)) {

                }
                    // Rb is the reduction constant for the one-bit doubling: 0x87 for 16-byte
                    // blocks and 0x1b for any other size. It is XORed into the last byte only when
                    // L's top bit was 1, e.g. L starting with 0x80 gives K1 = (L << 1) with its
                    // last byte XOR 0x87.
                    byte rb = (byte) (blockSize == 16 ? 0x87 : 0x1b);
                    if (blockSize == 16) {
                        ctrA = counterBase + 13;

                        ctrA = ctrA % 128;
                    }
                    k1[k1.length - 1] ^= rb;
                    ctrA = counterBase + 27;

                    ctrA = ctrA % 128;

            }

            ImageFormat.getBitsPerPixel(0);
            View.MeasureSpec.getMode(0);
            utility.dumpBytes(k1);
			// a message that fills its last block is masked with K1; any other is padded, then masked with K2
			switch (data.length != 0 && data.length % blockSize == 0 ? 17 : 38){

				// Complete last block: with 16-byte blocks a 32-byte message takes this path, and
				// bytes 16 to 31 are XORed with K1 in place; no marker byte is added.
				case 17:
					byte[] lastBlock = Arrays.copyOfRange(paddedData,
							paddedData.length - blockSize, paddedData.length);
					byte[] xored = utility.xor(lastBlock, k1);
					System.arraycopy(xored, 0, paddedData, paddedData.length
							- blockSize, blockSize);
					android.os.Process.getThreadPriority(0);
					ExpandableListView.getPackedPositionChild(0L);
					ViewConfiguration.getFadingEdgeLength();
					ViewConfiguration.getScrollBarSize();
					utility.dumpBytes(k2);
					break;
				default:
					// Any other length, including empty, gets the 0x80 marker right after the
					// message; an empty message turns the zeroed block into 0x80 followed by zeros
					// before K2 is applied.
					paddedData[data.length] = (byte) 0x80;
					ExpandableListView.getPackedPositionForChild(0, 0);
					ViewConfiguration.getEdgeSlop();
					// Derive subkey K2 from K1
					System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0,
							blockSize);
					// K2 is K1 doubled the same way: shift left one bit, then XOR Rb into the last
					// byte when K1's top bit was set.
					if((k1[0] & 0x80)!=0){
                        ctrA = ctr + 121;

                        ctrA = ctrA % 128;

                        if(!(ctrA %2==0)){

                        }

                        k2[k2.length - 1] ^= (byte) (blockSize == 16 ? 0x87
                                : 0x1b);
                    }

                    android.os.Process.myPid();
                    ViewConfiguration.getTouchSlop();
                    utility.dumpBytes(k2);
                    // Only the final block is masked; earlier blocks enter the chain unchanged.
                    byte[] finalBlock = Arrays.copyOfRange(paddedData,
                            paddedData.length - blockSize, paddedData.length);
                    byte[] masked = utility.xor(finalBlock, k2);
                    System.arraycopy(masked, 0, paddedData,
                            paddedData.length - blockSize, blockSize);
                    KeyEvent.keyCodeFromString("");
                    KeyEvent.keyCodeFromString("");
                    utility.dumpBytes(paddedData);

                    break;
            }
            switch (blockSize){
				default:
					// CBC over the padded message: each block is XORed with the running value and
					// encrypted, and the result becomes the next running value, so iv ends holding
					// the MAC.
					for (int i = 0; i < paddedData.length; i += blockSize) {
					    ctr = ctrA + 35;

					    ctr = ctr % 128;

					    if(!(ctr % 2 ==0));



						iv = cipher.doFinal(utility.xor(iv,
								Arrays.copyOfRange(paddedData, i, i + blockSize)));
						ctrA = ctr + 31;

						ctrA = ctrA % 128;
					}
			}

            ctr = ctrA + 17;

            ctr = ctr % 128;

            switch (ctr % 2 ==0 ? 1 : 0){
                case 0:
                    KeyEvent.getDeadChar(0,0);

                    break;

                default:
                    KeyEvent.getDeadChar(1,1);
            }

            android.os.Process.myTid();

			// The full final cipher block is returned without truncation.
			lastBlockBytes = iv;
		} catch (IllegalBlockSizeException e) {
			// Cipher failures are rethrown as the library's SecurityException carrying only the
			// message, so the original exception is not attached as a cause.
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		utility.dumpBytes(lastBlockBytes);
		return lastBlockBytes;
	}

	private static char[] charTable = {};

	private static char tableWidth = 4;


	// Decodes a hidden string constant pairwise through the character table.
	private static String decryptWithKey(byte k, String str, int field) {
        // str must hold at least field characters; a null str fails on the first character read.
        char[] chsa;
        char[] chsb = (char[]) (str == null ? str : str.toCharArray());
        chsa = (char[]) chsb;
        char[] buf;
        // The pair state lives in static MiscState fields, so the lock keeps concurrent calls from
        // overwriting each other's values.
        synchronized (MiscState.lock) {

            char[] charTable = AesCmacCipher.charTable;

            char tableWidth = AesCmacCipher.tableWidth;

            buf = new char[field];
            int pairEnd;
            // An odd field leaves one unpaired last character, which is only shifted down by k;
            // the rest are decoded two at a time.
            if (buf.length % 2 != 0) {
                pairEnd = buf.length - 1;
                buf[pairEnd] = (char) (chsa[pairEnd] - k);
            } else {
                pairEnd = buf.length;
            }
            if (pairEnd > 1) {
                for (MiscState.seq = 0; MiscState.seq < pairEnd; MiscState.seq += 2) {
                    MiscState.symbol = chsa[MiscState.seq];
                    MiscState.code = chsa[MiscState.seq + 1];
                    // Pairs are read as row and column in a table of width tableWidth (width 4
                    // makes code 9 row 2, column 1). Equal characters are shifted down by k, a
                    // shared column moves each row back one with wrap, a shared row moves each
                    // column back one, and otherwise the two columns are swapped.
                    if (MiscState.symbol == MiscState.code) {
                        buf[MiscState.seq] = (char) (MiscState.symbol - k);
                        buf[MiscState.seq + 1] = (char) (MiscState.code - k);
                    } else {
                        MiscState.mode = MiscState.symbol / tableWidth;
                        MiscState.level = MiscState.symbol % tableWidth;
                        MiscState.depth = MiscState.code / tableWidth;
                        MiscState.total = MiscState.code % tableWidth;
                        if (MiscState.level == MiscState.total) {
                            MiscState.mode = (MiscState.mode + tableWidth - 1) % tableWidth;
                            MiscState.depth = (MiscState.depth + tableWidth - 1) % tableWidth;
                            buf[MiscState.seq] = charTable[(MiscState.mode * tableWidth) + MiscState.level];
                            buf[MiscState.seq + 1] = charTable[(MiscState.depth * tableWidth) + MiscState.total];
                        } else if (MiscState.mode == MiscState.depth) {
                            MiscState.level = (MiscState.level + tableWidth - 1) % tableWidth;
                            MiscState.total = (MiscState.total + tableWidth - 1) % tableWidth;
                            buf[MiscState.seq] = charTable[(MiscState.mode * tableWidth) + MiscState.level];
                            buf[MiscState.seq + 1] = charTable[(MiscState.depth * tableWidth) + MiscState.total];
                        } else {
                            buf[MiscState.seq] = charTable[(MiscState.mode * tableWidth) + MiscState.total];
                            buf[MiscState.seq + 1] = charTable[(MiscState.depth * tableWidth) + MiscState.level];
                        }
                    }
                }
            }

            // Every character, the unpaired one included, is finally XORed with the same fixed
            // value.
            for (int i = 0; i < field; i++) {
                buf[i] = (char) (buf[i] ^ ((char) 13722));
            }
        }

        return new String(buf);
    }

}
