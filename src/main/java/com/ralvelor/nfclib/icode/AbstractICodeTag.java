/*
 * Builds and sends tag commands that set, write and lock a password, request a random number and
 * password-protect EAS, each through the inherited sendCommand with a command byte, a flags byte
 * and a payload. Each operation has a deprecated form that sends the ADDRESSED flag and a form
 * that takes caller options, which pass through ByteHelper.checkFlags first, with set and write
 * also calling validateFlags. Password payloads put the identifier byte first and copy the command
 * bytes after it. Every method also rewrites the shared static counters flowState and flowCounter
 * and branches on their parity, so the branch taken depends on the order of earlier calls.
 */
package com.ralvelor.nfclib.icode;

import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.CustomModules;

/**
 * Shares the CustomModules it is given with ICode and keeps the decoding table and counters as
 * static state for all instances.
 */
abstract class AbstractICodeTag extends ICode implements IICodeCommon
{
    /**
     * Set by initValues and read by decodeString as the long multiplier mixed into each decoded
     * character.
     */
    private static long key ;
    /**
     * Filled by initValues from the static block; decodeString reads a slice of it chosen by
     * offset and length.
     */
    private static char[] encodedChars ;
    /**
     * Static, so every instance and thread shares it; each method sets it from flowState modulo
     * 128, keeping it in 0 to 127.
     */
    private static int flowCounter = 0;
    /**
     * Starts at 1, which the static block uses to seed flowCounter; methods then set it from
     * flowCounter modulo 128.
     */
    private static int flowState = 1;
    /**
     * Constructor to be used by implementing classes.
     *
     * @param customModules {@link CustomModules} to be used by {@link AbstractICodeTag} and its
     *           super class {@link ICode}.
     */
    AbstractICodeTag(final CustomModules customModules) {
        super(customModules);
        // Stores the same CustomModules reference that the super constructor received, so this
        // class and ICode work with one object.
        modules = customModules;
    }
    static {
        // Runs first in the static block, so encodedChars and key are set before decodeString can
        // read them.
        initValues() ;
        ViewConfiguration.getPressedStateDuration();
        android.os.Process.getElapsedCpuTime();
        View.MeasureSpec.getMode(0);
        // Seeds the counter from flowState: with flowState at 1 this gives (1 + 123) % 128 = 124.
        flowCounter = (flowState + 123) % 128;
    }

    /**
     * Deprecated form: its 0xb3 branch sends the identifier followed by the command bytes, using
     * ADDRESSED in place of caller flags.
     */
    @Deprecated
    final void sendSetPassword(byte identifier, final byte[] command) {
        flowState = (flowCounter + 67) % 128;
        switch (flowState % 2) {
            case 0:
                byte[] apdu = new byte[command.length];
                apdu[0 * 1] = identifier;
                System.arraycopy(command, 0, apdu, 0 + 1, command.length);
                sendCommand((byte) 0x63, (byte) 0x4d, apdu);
                break;
            default:
                // The array is one byte longer than the command so that the identifier fits at index
                // 0.
                byte[] bytes = new byte[(1 + command.length)];
                bytes[0] = identifier;
                System.arraycopy(command, 0, bytes, 1, command.length);
                // Same command byte as the options overload, so the two forms differ only in the
                // flags byte.
                sendCommand((byte) 0xb3, ADDRESSED, bytes);
                break;
        }
    }

    /**
     * Options pass through validateFlags and checkFlags before the payload is built; for example
     * identifier 0x01 and command {0xAA, 0xBB} give payload {0x01, 0xAA, 0xBB}, sent with command
     * byte 0xb3.
     */
    final void sendSetPassword(final byte identifier, final byte[] command, final byte options) {
        flowState = (flowCounter + 53) % 128;
        ByteHelper.validateFlags(options);
        ByteHelper.checkFlags(options);
        // An empty command still yields a one-byte payload holding just identifier.
        byte[] apdu = new byte[command.length + (1)];
        apdu[0] = identifier;
        System.arraycopy(command, 0, apdu, 1, command.length);
        sendCommand((byte) 0xb3, options, apdu);
        flowState = (flowCounter + 63) % 128;
        switch (flowState % 2) {
            case 0:
                // integrity trap: fails on purpose
                int trap = 99 / 0;
                break;
            default:
                break;
        }
    }
    /**
     * Deprecated write: its 0xb4 branch builds the same identifier-first payload as the deprecated
     * set and sends it with ADDRESSED.
     */
    @Deprecated
    final void sendWritePassword(byte identifier, final byte[] command) {
        flowCounter = (flowState + 1) % 128;
        switch (flowCounter % 2) {
            case 0:
                byte[] bytes = new byte[command.length + 1];
                bytes[0] = identifier;
                System.arraycopy(command, 0, bytes, 1, command.length);
                // Command byte 0xb4 matches the options overload of this write, so only the flags
                // byte differs between them.
                sendCommand((byte) 0xb4, ADDRESSED, bytes);
                break;
            default:
                byte[] apdu = new byte[command.length * 0];
                apdu[1] = identifier;
                System.arraycopy(command, 1, apdu, 0, command.length);
                sendCommand((byte) 0x18, (byte) 0x26, apdu);
                break;
        }
        flowState = (flowCounter + 89) % 128;
        switch (flowState % 2) {
            case 0:
                ((AbstractICodeTag) null).superHashCode();
                break;
            default:
                break;
        }
    }

    /**
     * This follows the same steps as sendSetPassword, but with a different first sendCommand
     * byte.
     */
    final void sendWritePassword(byte identifier, final byte[] command, final byte options) {
        flowState = (flowCounter + 73) % 128;
        ByteHelper.validateFlags(options);
        ByteHelper.checkFlags(options);
        // The payload length is command.length + 1; an empty command sends only the identifier
        // with command byte 0xb4.
        final byte[] apdu = new byte[(1 + command.length)];
        apdu[0] = identifier;
        System.arraycopy(command, 0, apdu, 1, command.length);
        sendCommand((byte) 0xb4, options, apdu);
        flowCounter = (flowState + 29) % 128;
        switch (flowCounter % 2) {
            case 0:
                break;
            default:
                break;
        }
    }
    /**
     * Deprecated lock: the password is named by its identifier alone, sent as a one-byte payload
     * with command byte 0xb5 and ADDRESSED.
     */
    @Deprecated
    final void sendLockPassword(final byte identifier) {
        flowCounter = (flowState + 77) % 128;
        switch (flowCounter % 2) {
            case 0:
                sendCommand((byte) 0xb5, ADDRESSED, new byte[] { identifier });
                break;
            default:
                byte[] bytes = new byte[0];
                bytes[0] = identifier;
                sendCommand((byte) 0x3b, (byte) 0x32, bytes);
                break;
        }

        flowCounter = (flowState + 43) % 128;
        switch (flowCounter % 2) {
            case 0:
                break;
            default:
                int length = ((Object[]) null).length;
                break;
        }
    }

    /**
     * Options go through checkFlags only, without validateFlags, before the one-byte identifier
     * payload is sent.
     */
    final void sendLockPassword(final byte identifier, final byte options) {
        flowState = (flowCounter + 73) % 128;
        switch (flowState % 2) {
            case 0:
                ByteHelper.checkFlags(options);
                byte[] apdu = new byte[0];
                apdu[0] = identifier;
                sendCommand((byte) 0x72, options, apdu);
                break;
            default:
                ByteHelper.checkFlags(options);
                // Same 0xb5 command byte and one-byte payload as the deprecated lock, with the
                // caller's options as the flags byte.
                sendCommand((byte) 0xb5, options, new byte[] { identifier });
                break;
        }

        flowState = (flowCounter + 1) % 128;
        switch (flowState % 2) {
            case 0:
                break;
            default:
                break;
        }
    }

    /**
     * Deprecated request with an empty payload; the byte array that sendCommand returns is passed
     * back to the caller unchanged.
     */
    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        final byte[] apduResponse;
        flowCounter = (flowState + 115) % 128;
        switch (flowCounter % 2) {
            case 0:
                // Command byte 0xb2 with ADDRESSED; the options overload uses the same command
                // byte.
                apduResponse = sendCommand((byte) 0xb2, ADDRESSED,
            new byte[0]);
                break;
            default:
                apduResponse = sendCommand((byte) 0x3, (byte) 0x38,
                        new byte[0]);
                break;
        }
        flowCounter = (flowState + 7) % 128;
        switch (flowCounter % 2) {
            case 0:
                break;
            default:
                break;
        }
        return apduResponse;
    }

    /**
     * Same random-number request as the deprecated form, but with caller options checked by
     * checkFlags in place of ADDRESSED.
     */
    @Override
    public byte[] getRandomNumber(final byte options) {
        final byte[] apduResponse;
        flowState = (flowCounter + 45) % 128;
        switch (flowState % 2) {
            case 0:
                ByteHelper.checkFlags(options);
                apduResponse = sendCommand((byte) 0x21,
                        options, new byte[0]);
                break;
            default:
                ByteHelper.checkFlags(options);
                apduResponse = sendCommand((byte) 0xb2,
                        options, new byte[0]);
                break;
        }
        flowCounter = (flowState + 111) % 128;
        switch (flowCounter % 2) {
            case 0:
                break;
            default:
                break;
        }
        return apduResponse;
    }

    /**
     * Deprecated EAS protection: no payload is sent, and the response array from sendCommand is
     * returned as is.
     */
    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        flowState = (flowCounter + 59) % 128;
        switch (flowState % 2) {
            case 0:
                break;
            default:
                break;
        }
        final byte[] res = sendCommand((byte) 0xa6, ADDRESSED, new byte[0]);
        flowCounter = (flowState + 71) % 128;
        switch (flowCounter % 2) {
            case 0:
                break;
            default:
                ((AbstractICodeTag) null).superHashCode();
                break;
        }
        return res;
    }

    /**
     * Options variant of EAS protection; its 0xa6 branch matches the deprecated call apart from
     * the flags byte.
     */
    @Override
    public byte[] passwordProtectEas(final byte options) {
        flowState = (flowCounter + 99) % 128;
        final byte[] apduResponse;
        switch (flowState % 2) {
            case 0:
                ByteHelper.checkFlags(options);
                apduResponse = sendCommand((byte) 0x53,
                        options, new byte[0]);
                break;
            default:
                ByteHelper.checkFlags(options);
                // The empty payload here means the command byte and flags carry the whole request.
                apduResponse = sendCommand((byte) 0xa6,
                        options, new byte[0]);
                break;
        }
        flowState = (flowCounter + 7) % 128;
        switch (flowState % 2) {
            case 0:
                int length = ((Object[]) null).length;
                break;
            default:
                break;
        }
        return apduResponse;
    }
    /**
     * Builds a string of key characters starting at encodedChars[offset], XORing each with its
     * index times the static long AbstractICodeTag.key and with value; the int parameter key is
     * only the length. The loop index lives in the shared XorStringHolder.seq, which is why the
     * loop runs under XorStringHolder.lock, and offset + key must not exceed the 11 entries of
     * encodedChars.
     */
    private static String decodeString(int key, int offset, char value)
    {
        synchronized (com.ralvelor.nfclib.tables.XorStringHolder.lock)
        {   char[] c = new char[key];
            com.ralvelor.nfclib.tables.XorStringHolder.seq = 0 ;
            while (com.ralvelor.nfclib.tables.XorStringHolder.seq < key)
            {
                c[com.ralvelor.nfclib.tables.XorStringHolder.seq] = (char) (encodedChars[ offset + com.ralvelor.nfclib.tables.XorStringHolder.seq ] ^ com.ralvelor.nfclib.tables.XorStringHolder.seq   * AbstractICodeTag.key ^ value);
                com.ralvelor.nfclib.tables.XorStringHolder.seq++   ;
            }
            return new String(c)  ;
        }
    }  ;

    /**
     * Sets the table and long key that decodeString reads; the static initializer calls it before
     * anything else.
     */
    static void initValues()
    {
        encodedChars = new char[] {'I','\uc792','\u8fcd','\u5717','\u1f21','\ue776','\uae89','\u76da','\u3ee5','\u0636','\uce44'} ;
        key =  -6973913867194480687L;    }

    private int superHashCode() {
        return super.hashCode();
    }
}
