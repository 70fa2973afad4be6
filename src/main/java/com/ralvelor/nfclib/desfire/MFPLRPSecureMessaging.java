/*
 * Wraps and unwraps MIFARE Prime command and response APDUs for a session secured with LRP.
 * Outgoing data is padded and LRP-encrypted, or given an 8-byte truncated LRP CMAC, or both.
 * Incoming responses have their trailing MAC checked and their data decrypted as the command's
 * response mode requires. Both directions read the shared MFPSecureSessionData for the session
 * key, transaction identifier and command counter; enciphering a non-null command increments that
 * counter, so its response is verified against the incremented value. A separate block counter,
 * advanced by the number of 16-byte blocks in each encrypt or decrypt, forms the IV for every LRP
 * cipher call in either direction.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.tables.CharState;
import com.ralvelor.nfclib.tables.CounterState;

import java.util.Arrays;

class MFPLRPSecureMessaging implements IMFPSecureMessagingType {

    /**
     * Session state shared with other code: the LRP session master key, the transaction identifier
     * and the command counter, which incrementCommandCounter changes after each enciphered
     * command.
     */
    private final MFPSecureSessionData mSecureSessionData;
    /**
     * Used here only for its block size and METHOD2 padding; all cipher and MAC work goes through
     * the LRP classes.
     */
    private final ICryptoGram aesECBModeCryptoGram;

    /**
     * Counts 16-byte blocks processed by LRP encryption and decryption together; its value just
     * before each call becomes that call's IV.
     */
    private int encryptionDecryptionCounter;

    private final ILogger mLogger;
    private static final String TAG;

    static {
        // Must run before TAG is assigned, because the string helpers read the keySeed and
        // keyChars that it sets.
        initStringKeys();
        TAG = decodeStringWithParams(false, new int[]{}, "").intern();
    }

    private static final boolean enableAuthLogs = false;
    /**
     * Starts the block counter at zero; initializeEncryptionDecryptionCounterBy can replace it
     * afterwards.
     */
    MFPLRPSecureMessaging(final MFPSecureSessionData mSecureSessionData, ICryptoGram aesECBModeCryptoGram) {
        this.mSecureSessionData = mSecureSessionData;
        this.aesECBModeCryptoGram = aesECBModeCryptoGram;
        mLogger = DESFireLightContext.getInstance().getLogger();
        encryptionDecryptionCounter = 0;
    }

    /**
     * Returns null for a null command; otherwise changes and returns the same APDU object, with
     * its data replaced according to the command communication mode. Modes other than Encrypted
     * and MAC leave the data untouched but still increment the command counter.
     */
    @Override
    public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU cmdAPDU) {
        logDebug(decodeStringWithKey("", Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 13762).intern());
        logDebug(new StringBuilder().append(decodeStringWithKey("", (ViewConfiguration.getEdgeSlop() >> 16) + 30223).intern()).append(mSecureSessionData).toString());
        if (cmdAPDU != null) {
            logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern()).append(mSecureSessionData.getCommandCounter())
                    .append(decodeStringWithKey("", 10987 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern()).append(cmdAPDU.getCommandCommunicationMode()).toString());
            // Encrypted has no break, so it falls into the MAC case and the MAC is then computed
            // over the already encrypted data.
            switch (cmdAPDU.getCommandCommunicationMode()) {
                case Encrypted:
                    if (cmdAPDU.getCommandData() != null) {
                        logDebug(new StringBuilder().append(decodeStringWithKey("", ExpandableListView.getPackedPositionGroup(0L) + 751).intern()).
                                append(CustomModules.getUtility().byteToHexString(cmdAPDU.getCommandData())).toString());

                        byte[] commandData = cmdAPDU.getCommandData();
                        byte[] paddedCommandData;
                        // Chooses the padding call by alignment: with a block size of 16, 20 bytes
                        // are unaligned and take the '%' branch passing 0, while 32 bytes are
                        // aligned and take the default branch passing 1.
                        switch (commandData.length % aesECBModeCryptoGram.getBlockSize() == 0 ? 'I' : '%') {
                            case '%': {
                                paddedCommandData = aesECBModeCryptoGram.addPadding(cmdAPDU.getCommandData(), ICryptoGram.PaddingMethod.METHOD2, 0);
                                break;
                            }
                            default:
                                paddedCommandData = aesECBModeCryptoGram.addPadding(cmdAPDU.getCommandData(), ICryptoGram.PaddingMethod.METHOD2, 1);
                        }
                        logDebug(new StringBuilder().append(decodeStringWithKey("", 62507 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern()).append(CustomModules.getUtility().byteToHexString(paddedCommandData)).toString());

                        // Encryption uses and advances the shared block counter; see lrpOperation.
                        byte[] encryptedCommandData = lrpEncrypt(paddedCommandData);
                        logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern()).append(CustomModules.getUtility().byteToHexString(encryptedCommandData)).toString());
                        cmdAPDU.setCommandData(encryptedCommandData);
                    } else {
                        logDebug(decodeStringWithKey("", 2213 - (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern());
                    }
                case MAC:
                    logDebug(decodeStringWithKey("", 8287 - TextUtils.indexOf("", "")).intern());
                    // MAC input is INS, the 2-byte command counter, the transaction identifier,
                    // the command header and the possibly encrypted data, joined in that order;
                    // the counter is read before the increment at the end of this method.
                    byte[] cmdBin = {cmdAPDU.getIns()};
                    byte[] counter = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
                    byte[][] commandMessageArray = {cmdBin, counter, mSecureSessionData.getTransactionIdentifier(), cmdAPDU.getCommandHeader(), cmdAPDU.getCommandData()};
                    byte[] commandMessage = CustomModules.getUtility().append(commandMessageArray);
                    logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern()).append(CustomModules.getUtility().byteToHexString(commandMessage)).toString());

                    byte[] truncatedMAC = calculateTruncatedMAC(commandMessage);
                    logDebug(new StringBuilder().append(decodeStringWithKey("", (android.os.Process.myPid() >> 22) + 12433).intern()).append(CustomModules.getUtility().byteToHexString(truncatedMAC)).toString());

                    // The 8-byte truncated MAC goes after the data, so the command carries data
                    // followed by MAC.
                    byte[][] byteArray = {cmdAPDU.getCommandData(), truncatedMAC};
                    cmdAPDU.setCommandData(CustomModules.getUtility().append(byteArray));
            }
            // Incremented once per non-null command whatever the mode, so
            // decipherCommunicationData for this command sees the new value.
            mSecureSessionData.incrementCommandCounter();
            return cmdAPDU;
        }
        logDebug(decodeStringWithKey("", TextUtils.indexOf("", '0', 0, 0) + 41382).intern());
        return null;
    }

    /**
     * Returns null when either APDU is null, and checks the status word before any MAC work. Plain
     * responses and unlisted modes come back unchanged; MAC and Encrypted responses are verified
     * and returned as a new ResponseAPDU without the MAC bytes.
     */
    @Override
    public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU cmdAPDU, ResponseAPDU resAPDU) {
        logDebug(decodeStringWithParams(false, new int[]{}, "").intern());
        logDebug(new StringBuilder().append(decodeStringWithKey("", 30222 - ImageFormat.getBitsPerPixel(0)).intern()).append(mSecureSessionData).toString());
        if (cmdAPDU != null) {
            // A null response yields ',', which matches no case, so control drops to the final
            // return null.
            switch (resAPDU == null ? ',' : 'H') {
                case 'H':
                    verifyResponse(resAPDU.getResponseCode());
                    logDebug(new StringBuilder().append(decodeStringWithKey("", 19319 - (ViewConfiguration.getEdgeSlop() >> 16)).intern()).append(cmdAPDU.getResponseCommunicationMode()).toString());
                    switch (cmdAPDU.getResponseCommunicationMode()) {
                        case Plain:
                            return resAPDU;
                        case MAC:
                        case Encrypted: {
                            // Fewer than 8 bytes cannot hold the truncated MAC, so the response is
                            // rejected before any slicing.
                            if (resAPDU.getResponseData() == null || resAPDU.getResponseData().length < 8) {
                                throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeStringWithKey("", Color.blue(0) + 50891).intern());
                            }
                            // The last 8 bytes are the MAC; for example, 24 bytes of data give a
                            // 16-byte body at 0..15 and a MAC at 16..23.
                            byte[] receivedMAC = Arrays.copyOfRange(resAPDU.getResponseData(), resAPDU.getResponseData().length - 8, resAPDU.getResponseData().length);
                            logDebug(new StringBuilder().
                                    append(decodeStringWithKey("", 39953 - View.combineMeasuredStates(0, 0)).intern())
                                    .append(CustomModules.getUtility().byteToHexString(receivedMAC)).toString());

                            byte[] responseBody = null;
                            // responseBody stays null when the data is exactly the 8 MAC bytes.
                            switch (resAPDU.getResponseData().length > 8 ? 'O' : '\'') {
                                case 'O': {
                                    responseBody = Arrays.copyOfRange(resAPDU.getResponseData(), 0, resAPDU.getResponseData().length - 8);
                                }
                            }
                            logDebug(new StringBuilder().append(decodeStringWithParams(false, new int[]{}, "").intern())
                                    .append(CustomModules.getUtility().byteToHexString(responseBody)).toString());
                            // Response MAC input is SW2, the 2-byte command counter as it stands
                            // now (already incremented by encipherCommunicationData), the
                            // transaction identifier and the body.
                            byte[] sw2 = {resAPDU.getSW2()};
                            byte[] counter = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
                            byte[][] macData = {sw2, counter, mSecureSessionData.getTransactionIdentifier(), responseBody};
                            byte[] macDataBin = CustomModules.getUtility().append(macData);
                            logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern())
                                    .append(CustomModules.getUtility().byteToHexString(macDataBin))
                                    .toString());

                            byte[] expectedMAC = calculateTruncatedMAC(macDataBin);
                            logDebug(new StringBuilder().append(decodeStringWithKey("", TextUtils.indexOf("", "", 0, 0) + 2503).intern())
                                    .append(CustomModules.getUtility().byteToHexString(expectedMAC))
                                    .toString());

                            // Any mismatch rejects the whole response; nothing is decrypted until
                            // the MAC has matched.
                            if (!Arrays.equals(expectedMAC, receivedMAC)) {
                                throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeStringWithParams(false, new int[]{}, "").intern());
                            }
                            // A response that holds only a MAC keeps its status words but carries
                            // null data.
                            if (resAPDU.getResponseData().length == 8) {
                                return new ResponseAPDU(null, resAPDU.getSW1(), resAPDU.getSW2());
                            }
                            byte[] receivedData = Arrays.copyOfRange(resAPDU.getResponseData(), 0, resAPDU.getResponseData().length - 8);
                            logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern())
                                    .append(CustomModules.getUtility().byteToHexString(receivedData))
                                    .toString());
                            byte[] receivedDataForIso;
                            // Only Encrypted bodies are decrypted; MAC mode returns the body as
                            // received.
                            switch (cmdAPDU.getResponseCommunicationMode()) {
                                case Encrypted:
                                    logDebug(decodeStringWithKey("", TextUtils.getCapsMode("", 0, 0) + 60217).intern());
                                    // Decryption advances the same block counter used for
                                    // commands, so each IV depends on every earlier LRP call in
                                    // either direction.
                                    receivedDataForIso = lrpDecrypt(receivedData);
                                    logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern())
                                            .append(CustomModules.getUtility().byteToHexString(receivedDataForIso))
                                            .toString());
                                    break;
                                default:
                                    logDebug(decodeStringWithParams(true, new int[]{}, "").intern());
                                    receivedDataForIso = receivedData;
                                    break;
                            }
                            return new ResponseAPDU(receivedDataForIso, resAPDU.getSW1(), resAPDU.getSW2());
                        }
                        default:
                            return resAPDU;
                    }
            }
        }
        logDebug(decodeStringWithKey("", ExpandableListView.getPackedPositionChild(0L) + 9188).intern());
        return null;
    }

    /**
     * Computes the full LRP CMAC under the session master key, building a new Lrp_CMAC for each
     * call.
     */
    private byte[] doMAC(byte[] message) {
        Lrp_CMAC lrpMac = new Lrp_CMAC(mSecureSessionData.getSecureSessionMasterKeyLRP(), 0);
        return lrpMac.doMac(message);
    }

    // Keeps the odd-indexed bytes of the full MAC as the 8-byte truncated MAC.
    private byte[] calculateTruncatedMAC(byte[] message) {
        byte[] digest = doMAC(message);
        // Compacts in place: i walks 1, 3, …, 15 while o walks 0..7, so digest[1] lands in
        // digest[0], digest[3] in digest[1] and digest[15] in digest[7]. Because o stays below i,
        // no byte is overwritten before it is read. The loop reads index 15, so the digest needs
        // at least 16 bytes.
        int o = 0;
        int i = 1;
        while (true) {
            switch (i < 16 ? 'X' : '.') {
                case '.':
                    return Arrays.copyOfRange(digest, 0, 8);
                default:
                    digest[o++] = digest[i];
                    i += 2;
                    continue;
            }
        }
    }

    private byte[] lrpEncrypt(final byte[] message) {
        return lrpOperation(message, true);
    }

    private byte[] lrpDecrypt(final byte[] message) {
        return lrpOperation(message, false);
    }

    /**
     * Takes the IV from the counter before advancing it, then advances it by whole 16-byte blocks:
     * with the counter at 3 and a 48-byte message, the IV encodes 3 and the counter becomes 6.
     * Bytes past the last full block do not count. The counter is advanced before the cipher call,
     * so it stays advanced even if that call throws; any exception is rethrown as a
     * SecurityException.
     */
    private byte[] lrpOperation(final byte[] message, boolean encrypt) {
        final byte[] counterIV = getEncryptionDecryptionCounterBytes();
        logDebug(new StringBuilder().append(decodeStringWithParams(true, new int[]{}, "").intern()).append(CustomModules.getUtility().byteToHexString(counterIV)).toString());
        Lrp_LRICB lrpLRICB = new Lrp_LRICB(mSecureSessionData.getSecureSessionMasterKeyLRP(), 1);
        try {
            final int numBlocks = message.length / 16;
            logDebug(new StringBuilder().append(decodeStringWithKey("", 5701 - (ViewConfiguration.getTouchSlop() >> 8)).intern()).append(numBlocks).toString());
            encryptionDecryptionCounter += numBlocks;
            switch (!encrypt ? 'M' : 'U') {
                case 'U':
                    return lrpLRICB.doEnc(counterIV, 8, message, false);
                default:
                    return lrpLRICB.doDec(counterIV, 8, message, false);
            }
        } catch (Exception e) {
            logDebug(new StringBuilder().append(decodeStringWithParams(false, new int[]{}, "").intern()).append(e.getMessage()).toString());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
    }

    /**
     * Encodes the counter in 4 bytes through intToBytes and reverses their order to form the IV.
     */
    private byte[] getEncryptionDecryptionCounterBytes() {
        return CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(encryptionDecryptionCounter, 4));
    }

    /**
     * Overwrites the block counter and returns this, so the call can be chained after the
     * constructor.
     */
    MFPLRPSecureMessaging initializeEncryptionDecryptionCounterBy(final int initialCounterValue) {
        encryptionDecryptionCounter = initialCounterValue;
        return this;
    }

    /**
     * Hands status-word checking to Error.checkForISO7816Error before any MAC handling.
     */
    private static void verifyResponse(byte[] sw) {
        Error.checkForISO7816Error(sw);
    }

    /**
     * Discards every message, so the log calls in this class produce no output, though their
     * arguments are still evaluated.
     */
    private void logDebug(String message) {
    }
    /**
     * Key material shared by the two string helpers and set by initStringKeys.
     */
    private static long keySeed;
    private static char[] keyChars;

    /**
     * XORs each character with its index times keyIndex and with keySeed, keeping the low 16 bits
     * through the char cast. The static CharState fields that serve as loop state are guarded by
     * CharState.lock, so concurrent calls do not mix them.
     */
    private static String decodeStringWithKey(String encodedString, int keyIndex) {
        char[] decodedChars;
        if (encodedString != null) {
            decodedChars = encodedString.toCharArray();
        } else {
            decodedChars = null;
        }
        char[] resultChars;
        synchronized (CharState.lock) {
            CharState.seq = keyIndex;
            resultChars = new char[decodedChars.length];
            CharState.index = 0;
            while (CharState.index < decodedChars.length) {
                resultChars[CharState.index] = (char) (decodedChars[CharState.index] ^ (CharState.index * CharState.seq) ^ keySeed);
                CharState.index = CharState.index + 1;
            }
        }
        return new String(resultChars);
    }

    /**
     * Returns an empty string when params is empty; otherwise reads params as start, length,
     * offset and shift, copies that slice of keyChars, and transforms it under CounterState.lock.
     */
    private static String decodeStringWithParams(boolean reverseOperation, int[] params, String encodedString) {
        if (params.length == 0) return "";
        char[] resultChars;
        try{
            byte[] encodedBytes;
            if (encodedString != null) {
                encodedBytes = encodedString.getBytes("");
            } else {
                encodedBytes = null;
            }
            synchronized (CounterState.lock) {
                int start = params[0];
                int length = params[1];
                int offset = params[2];
                int shift = params[3];

                resultChars = new char[length];
                System.arraycopy(keyChars, start, resultChars, 0, length);

                if (encodedBytes != null) {
                    char[] tempChars = new char[length];
                    CounterState.count = 0;
                    char prevChar = 0;
                    while (CounterState.count < length) {
                        // Each output char is twice the key char plus the input bit, minus the
                        // previous output char: key char 5, bit 1 and previous 3 give 10 + 1 - 3 =
                        // 8.
                        if (encodedBytes[CounterState.count] == 1) {
                            tempChars[CounterState.count] = (char) ((resultChars[CounterState.count] << 1) + 1 - prevChar);
                        } else {
                            tempChars[CounterState.count] = (char) ((resultChars[CounterState.count] << 1) - prevChar);
                        }
                        prevChar = tempChars[CounterState.count];
                        CounterState.count = CounterState.count + 1;
                    }
                    resultChars = tempChars;
                }

                // Rotates left by shift: with length 5 and shift 2, abcde becomes cdeab.
                if (shift > 0) {
                    char[] tempChars = new char[length];
                    System.arraycopy(resultChars, 0, tempChars, 0, length);
                    System.arraycopy(tempChars, 0, resultChars, length - shift, shift);
                    System.arraycopy(tempChars, shift, resultChars, 0, length - shift);
                }
                if (reverseOperation) {
                    char[] tempChars = new char[length];
                    CounterState.count = 0;
                    while (CounterState.count < length) {
                        tempChars[CounterState.count] = resultChars[(length - CounterState.count) - 1];
                        CounterState.count = CounterState.count + 1;
                    }
                    resultChars = tempChars;
                }
                // Subtracts the offset from every char when the offset is positive.
                if (offset > 0) {
                    CounterState.count = 0;
                    while (CounterState.count < length) {
                        resultChars[CounterState.count] = (char) (resultChars[CounterState.count] - params[2]);
                        CounterState.count = CounterState.count + 1;
                    }
                }
            }
            return new String(resultChars);
        } catch (Throwable th) {
            // Lets checked exceptions from the body leave unwrapped by way of sneakyThrow.
            throw sneakyThrow(th);
        }
    }

    /**
     * Called from the static initializer, and sets both key fields each time it runs.
     */
    static void initStringKeys() {
        keySeed = -6312323301741486615L;
        keyChars = new char[]{};
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
