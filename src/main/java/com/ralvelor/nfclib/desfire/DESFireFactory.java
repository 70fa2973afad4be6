/*
 * Creates licensed card-handling objects for a CustomModules instance and detects card types from
 * GetVersion responses or a MIFARE Identity FCI. Callers obtain the shared factory through
 * getInstance, which checks the overall license before lazily creating the single instance. Each
 * getter returns null for a null module, then checks a per-family LicenseManager flag, and throws
 * NxpNfcLibException with a message built by decodeStringA or decodeStringB when the flag is off.
 * Detection reads version bytes through a temporary DESFireEV1 or DESFireEV2 object, reconnecting
 * and retrying in the ISO command set when the reply is short. Both decoders work from static
 * tables set by initDecoder and lock shared counter objects while they run.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.tables.CharShuffler;
import com.ralvelor.nfclib.tables.CharState;

import java.util.Arrays;

/**
 * Factory Class for creating MIFARE DESFire cards instances.
 * All types of MIFARE DESFire cards are handled by this class at present,
 * it includes:
 *     {@link IDESFire}(MIFARE DESFire EV1, MIFARE DESFire EV2, MIFARE DESFire EV3), {@link IDESFireLight}, {@link IMIFAREIdentity}, {@link IDESFireEV3C}
 */
public class DESFireFactory {
    /**
     * Lookup table for decodeStringA; each output character is an entry of this table minus
     * decodeKey.
     */
    private static char[] decodeTableA;
    private static int decodeKey;
    private static char[] decodeTableB;
    /**
     * In decodeStringA, indexFromBytes is tested first, so keyFromString only matters when
     * indexFromBytes is false.
     */
    private static boolean keyFromString;
    private static boolean indexFromBytes;
    /**
     * Compared with the first seven bytes of the version reply in isCardNTag413DNA.
     */
    private static final byte[] NTAG413_VERSION;
    /**
     * Single shared factory, created on the first getInstance call that passes the license check.
     */
    private static DESFireFactory instance;

    static {
        // Runs before any static method can be reached, so the decoders always see initialised
        // tables and flags.
        initDecoder();
        NTAG413_VERSION = new byte[] {};
        instance = null;
    }

    /**
     * Sets the decoder tables, key and branch flags; with indexFromBytes true, decodeStringA
     * always takes its byte-array branch.
     */
    static void initDecoder() {
        indexFromBytes = true;
        decodeTableA = new char[] {};
        keyFromString = true;
        decodeKey = 42;
        decodeTableB = new char[] {};
    }

    /**
     * Package-private, so code outside the package must go through getInstance and its license
     * check.
     */
    DESFireFactory() {
    }

    /**
     * The license is checked on every call, not only the first, so a license that becomes invalid
     * makes later calls throw even after the instance exists.
     */
    public static DESFireFactory getInstance() {
        if (!LicenseManager.isLicenseValid()) {
            // The right shift by 16 drops the low 16 bits, so any delay below 65536 leaves an
            // offset of exactly 127.
            String message = decodeStringA(
                    127 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
                    null,
                    null,
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        if (instance == null) {
            instance = new DESFireFactory();
        }

        return instance;
    }

    /**
     * The null check comes before the license check, so a null module yields null even when
     * DESFire EV1 is not licensed; every successful call builds a new object.
     */
    public IDESFireEV1 getDESFire(CustomModules module) {
        if (module == null) {
            return null;
        }

        if (!LicenseManager.isDESFireEV1Allowed()) {
            String message = decodeStringB(
                    true,
                    new int[0],
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        DESFireEV1 desFire = new DESFireEV1(module);
        return desFire;
    }

    public IDESFireEV1PredictableChallenge getDESFireEV1PredictableChallenge(CustomModules module) {
        if (module == null) {
            return null;
        }

        // Uses the same EV1 license flag as getDESFire.
        if (!LicenseManager.isDESFireEV1Allowed()) {
            String message = decodeStringB(
                    true,
                    new int[0],
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        DESFireEV1PredictableChallenge desFire = new DESFireEV1PredictableChallenge(module);
        return desFire;
    }

    public IDESFireEV2 getDESFireEV2(CustomModules module) {
        if (module != null) {
            // Gated by isDESFireEV2Allowed; getDESFireEV3 and getDESFireEV3C test the same flag.
            if (LicenseManager.isDESFireEV2Allowed()) {
                DESFireEV2 desFire = new DESFireEV2(module);
                return desFire;
            } else {
                String message = decodeStringB(
                        false,
                        new int[0],
                        ""
                ).intern();
                throw new NxpNfcLibException(message);
            }
        } else {
            return null;
        }
    }

    public IDESFireEV3 getDESFireEV3(CustomModules module) {
        if (module == null) {
            return null;
        } else if (LicenseManager.isDESFireEV2Allowed()) {
            DESFireEV3 desFire = new DESFireEV3(module);
            return desFire;
        } else {
            String message = decodeStringB(
                    false,
                    new int[0],
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }
    }

    public IDESFireEV3C getDESFireEV3C(CustomModules module) {
        if (module == null) {
            return null;
        } else if (LicenseManager.isDESFireEV2Allowed()) {
            DESFireEV3C desFire = new DESFireEV3C(module);
            return desFire;
        } else {
            String message = decodeStringB(
                    false,
                    new int[0],
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }
    }

    /**
     * Returns {@link INTag413DNA} instance object to be used by an
     * application for communicating with a MIFARE NTag413 card.
     *
     * @param module {@link CustomModules} instance.
     *
     * @return {@link INTag413DNA} instance.
     */
    public INTag413DNA getNTag413DNA(CustomModules module) {
        if (module == null) {
            return null;
        }

        // NTAG 413 DNA access is controlled by the same isNtagAllowed flag as the NTAG 424
        // getters.
        if (!LicenseManager.isNtagAllowed()) {
            String message = decodeStringB(
                    true,
                    new int[0],
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        final INTag413DNA nt413 = new NTag413DNA(module);

        return nt413;
    }

    /**
     * Unlike the other getters, there is no null or license check; the module goes straight to the
     * constructor.
     */
    public IMIFAREIdentity getMIFAREIdentity(CustomModules module) {
        return new MIFAREIdentity(module);
    }

    /**
     * No null or license check here either.
     */
    public IDESFireLight getDESFireLight(CustomModules module) {
        return new DESFireLightImpl(module);
    }

    public INTAG424DNA getNTAG424DNA(CustomModules module) {
        if (module == null) {
            return null;
        }

        if (!LicenseManager.isNtagAllowed()) {
            // Shifting the process id right by 22 gives 0 for any pid below 4194304, leaving an
            // offset of 127.
            String message = decodeStringA(
                    (android.os.Process.myPid() >> 22) + 127,
                    null,
                    null,
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        NTAG424DNAImpl ntag424DNA = new NTAG424DNAImpl(module);
        return ntag424DNA;
    }

    public INTAG424DNATT getNTAG424DNATT(CustomModules module) {
        if (module == null) {
            return null;
        }

        if (!LicenseManager.isNtagAllowed()) {
            // getMode keeps only the mode bits, and 0 has none set, so the offset is 127.
            String message = decodeStringA(
                    127 - View.MeasureSpec.getMode(0),
                    null,
                    null,
                    ""
            ).intern();

            throw new NxpNfcLibException(message);
        }

        NTAG424DNATTImpl ntag424DNATT = new NTAG424DNATTImpl(module);
        return ntag424DNATT;
    }

    /**
     * A license failure inside getVersionFromDESFireCard is thrown outside its try blocks, so it
     * reaches this caller instead of producing false.
     */
    public boolean isCardDESFireEV1(CustomModules module) {
        byte[] version = getVersionFromDESFireCard(module, CardType.DESFireEV1);

        if (version == null) {
            return false;
        }

        // Example: a 28-byte reply starting 04 01 xx 01 passes every test and returns true; the
        // same reply with 02 in byte 1 returns false.
        if (version.length != 28) {
            return false;
        }

        if (version[0] != (byte) 0x04) {
            return false;
        }

        if (version[3] != (byte) 0x01) {
            return false;
        }

        if (version[1] == (byte) 1) {
            return true;
        }

        return false;
    }

    /**
     * Unlike the EV1 check, byte 1 is not tested; a 28-byte reply with 0x04 in byte 0 and 0x12 in
     * byte 3 is enough.
     */
    public boolean isCardDESFireEV2(CustomModules module) {
        byte[] version = getVersionFromDESFireCard(module, CardType.DESFireEV2);

        if (version == null) {
            return false;
        }

        if (version.length != 28) {
            return false;
        }

        if (version[0] != (byte) 0x04) {
            return false;
        }

        if (version[3] != (byte) 0x12) {
            return false;
        }

        return true;
    }

    public boolean isCardNTag413DNA(CustomModules module) {
        byte[] version = getVersionFromNTag413Card(module);

        if (version == null) {
            return false;
        }

        // At least seven bytes are needed because only that prefix is compared.
        if (version.length < 7) {
            return false;
        }

        return Arrays.equals(Arrays.copyOf(version, 7), NTAG413_VERSION);
    }

    /**
     * Sends GetVersion through a DESFireEV2 object without any license check, retries in ISO mode
     * when the reply is short, and always attempts to leave the reader closed; errors are logged
     * at DEBUG and never thrown.
     */
    private byte[] getVersionFromNTag413Card(CustomModules module) {
        IDESFireEV1 nt413;
        byte[] tag413Version = new byte[0];

        nt413 = new DESFireEV2(module);

        try {
            tag413Version = nt413.getVersion();

            // If getVersion returns null, this length access throws, the catch below logs it, and
            // the null-or-short test then triggers the retry.
            if (tag413Version.length < 3) {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        decodeStringB(
                                true,
                                new int[0],
                                ""
                        ).intern()
                );
                // Closing and reconnecting resets the link before switching to the ISO command set
                // for the second GetVersion.
                nt413.getReader().close();

                nt413.getReader().connect();
                nt413.setCommandSet(IDESFireEV1.CommandSet.ISO);
                tag413Version = nt413.getVersion();
            }
        } catch (Exception e) {
            module.getLogger().log(
                    ILogger.LogLevel.DEBUG,
                    "",
                    e.getMessage(),
                    e
            );
        }

        // The thresholds differ: a 3-byte reply skips the first retry (not below 3) but triggers
        // this one (not above 3), while a 2-byte reply can be retried twice.
        if (tag413Version == null || tag413Version.length <= 3) {
            try {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        decodeStringA(
                                127 - (ViewConfiguration.getEdgeSlop() >> 16),
                                null,
                                null,
                                ""
                        ).intern()
                );
                nt413.getReader().close();

                nt413.getReader().connect();
                nt413.setCommandSet(IDESFireEV1.CommandSet.ISO);
                tag413Version = nt413.getVersion();
            } catch (Exception e) {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        e.getMessage(),
                        e
                );
            }
        }

        try {
            // Closes only when still connected, so the caller receives the bytes with the reader
            // shut.
            if (nt413.getReader().isConnected()) {
                nt413.getReader().close();
            }
        } catch (Exception e) {
            module.getLogger().log(
                    ILogger.LogLevel.DEBUG,
                    "",
                    e.getMessage(),
                    e
            );
        }

        return tag413Version;
    }

    /**
     * Chooses the reading object by card type: DESFireEV1 for EV1, DESFireEV2 for EV2 and
     * NTag413DNA; any other type leaves desFire null and an empty array is returned.
     */
    private byte[] getVersionFromDESFireCard(CustomModules module, CardType cardType) {
        IDESFireEV1 desFire = null;
        byte[] desFireVersion = new byte[0];

        if (cardType == CardType.DESFireEV1) {
            // License failures are thrown here, before the try blocks, so they are not swallowed
            // like reader errors.
            if (!LicenseManager.isDESFireEV1Allowed()) {
                String message = decodeStringB(
                        true,
                        new int[0],
                        ""
                ).intern();

                throw new NxpNfcLibException(message);
            }

            desFire = new DESFireEV1(module);
        } else {
            if (cardType == CardType.DESFireEV2) {
                if (!LicenseManager.isDESFireEV2Allowed()) {
                    String message = decodeStringB(
                            false,
                            new int[0],
                            ""
                    ).intern();

                    throw new NxpNfcLibException(message);
                }

                desFire = new DESFireEV2(module);
            } else if (cardType == CardType.NTag413DNA) {
                desFire = new DESFireEV2(module);
            }
        }

        if (desFire != null) {
            try {
                desFireVersion = desFire.getVersion();

                // A reply shorter than 3 bytes triggers a reconnect and a second GetVersion in the
                // ISO command set.
                if (desFireVersion.length < 3) {
                    module.getLogger().log(
                            ILogger.LogLevel.DEBUG,
                            "",
                            decodeStringB(
                                    true,
                                    new int[0],
                                    ""
                            ).intern()
                    );
                    desFire.getReader().close();

                    desFire.getReader().connect();
                    desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                    desFireVersion = desFire.getVersion();
                }
            } catch (Exception e) {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        e.getMessage(),
                        e
                );
            }
        }

        // May run after the first retry already ran; for an unhandled card type it only logs,
        // because desFire is null.
        if (desFireVersion == null || desFireVersion.length <= 3) {
            try {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        decodeStringA(
                                KeyEvent.getDeadChar(0, 0) + 127,
                                null,
                                null,
                                ""
                        ).intern()
                );

                if (desFire != null) {
                    desFire.getReader().close();

                    desFire.getReader().connect();
                    desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                    desFireVersion = desFire.getVersion();
                }
            } catch (Exception e) {
                module.getLogger().log(
                        ILogger.LogLevel.DEBUG,
                        "",
                        e.getMessage(),
                        e
                );
            }
        }

        return desFireVersion;
    }

    /**
     * Reconnects, selects the MIFARE Identity application and inspects its FCI; any exception is
     * logged and yields false, and the reader is closed on every path.
     */
    public boolean isCardMIFAREIdentity(CustomModules module) {
        IMIFAREIdentity identity = new MIFAREIdentity(module);

        try {
            identity.getReader().close();
            identity.getReader().connect();
            byte[] fci = identity.selectMIFAREIdentityAppAndReturnFCI();

            // A null or empty FCI skips the checks and falls through to the final close and false.
            if (fci != null && fci.length > 0) {
                // Byte 0 must be 0xAA and byte 2 0xC1 or 0xC2; an FCI of one or two bytes throws
                // on fci[2], which the catch turns into false.
                if ((fci[0] & 0xFF) == 0xAA
                        && ((fci[2] & 0xFF) == 0xC1 || (fci[2] & 0xFF) == 0xC2)
                        && MIFAREIdentityUtility.getInstance().getFCIInfoObjectForC1Type(fci)
                                .getIdentityType().contains(
                                        decodeStringB(
                                                false,
                                                new int[0],
                                                ""
                                        ).intern()
                                )) {
                    identity.getReader().close();
                    return true;
                }

                return false;
            }
        } catch (Exception e) {
            // Logged at DEBUG, with a decoded tag and a message of a decoded prefix followed by
            // the exception text.
            module.getLogger().log(
                    ILogger.LogLevel.DEBUG,
                    decodeStringB(
                            false,
                            new int[0],
                            ""
                    ).intern(),

                    new StringBuilder().append(decodeStringA(
                            127 - TextUtils.getTrimmedLength(""),
                            null,
                            null,
                            ""
                    ).intern())
                            .append(e.getMessage())
                            .toString()
            );
            identity.getReader().close();
        } finally {
            // Runs after the return true above as well, so the reader is closed whatever the
            // outcome.
            identity.getReader().close();
        }

        identity.getReader().close();

        return false;
    }

    /**
     * Verifies whether the given version bytes correspond to a MIFARE DESFire Card(Type: EV3)
     * or not.
     *
     * @param initialResponse version bytes read from the card.
     * @return true, if the card is a MIFARE DESFire (Type: EV3) , false otherwise.
     */
    public boolean isCardDESFireEV3(byte[] initialResponse) {
        if (initialResponse == null) {
            return false;
        }

        if (initialResponse.length != 28) {
            return false;
        }

        if (initialResponse[0] != (byte) 0x04) {
            return false;
        }

        // The EV3 and EV3C checks are identical except for byte 6.
        if (initialResponse[1] != (byte) 0x01) {
            return false;
        }

        if (initialResponse[2] != (byte) 0x01 && initialResponse[2] != (byte) 0x02) {
            return false;
        }

        if (initialResponse[3] != (byte) 0x33) {
            return false;
        }

        // Example: a 28-byte reply 04 01 02 33 xx xx 05 returns true here; with 04 in byte 6 it
        // fails here and passes isCardDESFireEV3C instead.
        if (initialResponse[6] != (byte) 0x05) {
            return false;
        }

        return true;
    }

    public boolean isCardDESFireEV3C(byte[] initialResponse) {
        if (initialResponse == null) {
            return false;
        }

        // The empty branch lets exactly 28 bytes continue; any other length returns false.
        if (initialResponse.length == 28) {
        } else {
            return false;
        }

        if (initialResponse[0] != (byte) 0x04) {
            return false;
        }

        if (initialResponse[1] != (byte) 0x01) {
            return false;
        }

        if (initialResponse[2] != (byte) 0x01 && initialResponse[2] != (byte) 0x02) {
            return false;
        }

        if (initialResponse[3] != (byte) 0x33) {
            return false;
        }

        // Byte 6 must be 0x04, where isCardDESFireEV3 requires 0x05.
        if (initialResponse[6] != (byte) 0x04) {
            return false;
        }

        return true;
    }

    /**
     * The cast to T is erased at run time, so the original throwable, checked or not, is rethrown
     * unchanged; the declared return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes a protected string by reverse lookup in decodeTableA.
    private static String decodeStringA(int offset, String charSource, int[] indexSource, String byteSource) {
        if ("".equals(byteSource)) return "";
        try {
            byte[] bytes;
            if (byteSource != null) {
                // A checked exception from getBytes, such as UnsupportedEncodingException, leaves
                // through the catch below unwrapped.
                bytes = byteSource.getBytes("");
            } else {
                bytes = null;
            }

            char[] chars;
            if (charSource != null) {
                chars = charSource.toCharArray();
            } else {
                chars = null;
            }

            String decoded;
            // CharState.seq and CharState.index are shared static counters, so the lock stops
            // concurrent decodes from overwriting each other's loop position.
            synchronized (CharState.lock) {
                char[] table = decodeTableA;
                int key = decodeKey;
                // Reads the input from its last element backwards: result[i] = table[bytes[n-1-i]
                // + offset] - key. Example with bytes {5, 9}, offset 127 and key 42: result[0] =
                // table[136] - 42 and result[1] = table[132] - 42.
                if (indexFromBytes) {
                    CharState.seq = bytes.length;
                    char[] result = new char[CharState.seq];
                    CharState.index = 0;

                    while (CharState.index < CharState.seq) {
                        // With an offset of 127, signed byte values from -127 to 127 map to table
                        // indices 0 to 254.
                        result[CharState.index] =
                                (char) (table[bytes[CharState.seq - 1 - CharState.index] + offset] - key);
                        ++CharState.index;
                    }

                    // Returning inside the synchronized block still releases the lock.
                    return new String(result);
                }

                // Same reversed walk over characters, but the offset is subtracted instead of
                // added.
                if (keyFromString) {
                    CharState.seq = chars.length;
                    char[] result = new char[CharState.seq];
                    CharState.index = 0;

                    while (CharState.index < CharState.seq) {
                        result[CharState.index] =
                                (char) (table[chars[CharState.seq - 1 - CharState.index] - offset] - key);
                        ++CharState.index;
                    }

                    return new String(result);
                }

                // Final fallback reads the int array, also reversed with the offset subtracted.
                CharState.seq = indexSource.length;
                char[] result = new char[CharState.seq];
                CharState.index = 0;

                while (CharState.index < CharState.seq) {
                    result[CharState.index] =
                            (char) (table[indexSource[CharState.seq - 1 - CharState.index] - offset] - key);
                    ++CharState.index;
                }

                decoded = new String(result);
            }

            return decoded;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Decodes a protected string from a slice of decodeTableB, then rotates, reverses and shifts it.
    private static String decodeStringB(boolean reverse, int[] params, String bitSource) {
        // A non-empty params must hold at least four entries: start, length, shift and rotation.
        if (params.length == 0) return "";
        try {
            byte[] bits;
            if (bitSource != null) {
                bits = bitSource.getBytes("");
            } else {
                bits = null;
            }

            String decoded;
            synchronized (CharShuffler.lock) {
                int start = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] table = decodeTableB;
                char[] chars = new char[length];
                // Copies params[1] characters from decodeTableB starting at params[0]; a slice
                // beyond the table throws and is rethrown unchecked.
                System.arraycopy(table, start, chars, 0, length);

                // Each character is doubled, its bit added, and the previous output subtracted.
                // Example: chars {10, 20} with bits {1, 0} give 20 + 1 - 0 = 21, then 40 - 21 =
                // 19.
                if (bits != null) {
                    char[] expanded = new char[length];
                    CharShuffler.index = 0;
                    char previous = 0;

                    while (CharShuffler.index < length) {
                        if (bits[CharShuffler.index] == 0x01) {
                            expanded[CharShuffler.index] =
                                    (char) ((chars[CharShuffler.index] << 0x01) + 0x01 - previous);
                        } else {
                            expanded[CharShuffler.index] =
                                    (char) ((chars[CharShuffler.index] << 0x01) - previous);
                        }

                        previous = expanded[CharShuffler.index];
                        ++CharShuffler.index;
                    }

                    chars = expanded;
                }

                // Rotates left by rotation, which must not exceed length. Example: "abcde" with
                // rotation 2 gives rest 3 and becomes "cdeab".
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int rest = length - rotation;
                    System.arraycopy(copy, 0, chars, rest, rotation);
                    System.arraycopy(copy, rotation, chars, 0, rest);
                }

                // Reversal happens after rotation, so swapping these two steps would change the
                // result.
                if (reverse) {
                    char[] reversed = new char[length];
                    CharShuffler.index = 0;

                    while (CharShuffler.index < length) {
                        reversed[CharShuffler.index] = chars[length - CharShuffler.index - 1];
                        ++CharShuffler.index;
                    }

                    chars = reversed;
                }

                // Applied last; subtracts the same value as shift from every character, after
                // expansion, rotation and reversal.
                if (shift > 0) {
                    CharShuffler.index = 0;

                    while (CharShuffler.index < length) {
                        chars[CharShuffler.index] = (char) (chars[CharShuffler.index] - params[2]);
                        ++CharShuffler.index;
                    }
                }

                decoded = new String(chars);
            }

            return decoded;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
