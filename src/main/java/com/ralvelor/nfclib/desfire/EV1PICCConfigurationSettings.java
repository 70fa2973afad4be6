/*
 * Builds the parameter block for a PICC configuration change from one of three option kinds. Each
 * setter stores its values and sets the option byte, so the last setter called decides what
 * toByteArray encodes. The other fields keep their values but are ignored. With no setter called,
 * option is zero, which encodes the random-ID and format flags, both false.
 */
package com.ralvelor.nfclib.desfire;

/**
 *
 * Holds the PICC configuration settings.
 */

public class EV1PICCConfigurationSettings {
    byte[] appDefaultKey;
    byte appDefaultKeyVersion;
    boolean useRandomID = false;
    boolean disableFormatCommand = false;
    byte[] userDefinedATS;
    /**
     * Selects the toByteArray layout: 0x00 for the flag byte, 0x01 for key and version, 0x02 for
     * the ATS.
     */
    byte option;


    /**
     * Set the random ID and format command configuration.
     */
    public void setRandomIDAndFormatConfiguration(boolean useRandomID, boolean disableFormatCommand) {
        this.useRandomID = useRandomID;
        this.disableFormatCommand = disableFormatCommand;
        this.option = (byte)0x00;
    }

    /**
     * Set the application default key and its version.
     */
    public void setAppDefaultKey(byte[] appDefaultKey, byte appDefaultKeyVersion) {
        this.appDefaultKey = appDefaultKey;
        this.appDefaultKeyVersion = appDefaultKeyVersion;
        this.option = (byte)0x01;
    }

    /**
     * Set the ATS parameters.
     */
    public void setATS(byte[] userDefinedATS) {
        this.userDefinedATS = userDefinedATS;
        this.option = (byte)0x02;
    }

    /**
     * Returns the byte Array of the PICC configuration parameters and setting.
     */
    byte[] toByteArray() {
        byte[] result = null;
        if (option == (byte)0x00) {
            byte configByte = (byte)0x00;
            // Flags are ORed into one byte; enabling both gives {0x00, 0x03}.
            if (useRandomID) configByte |= (byte)0x02;
            if (disableFormatCommand) configByte |= (byte)0x01;
            result = new byte[] {option, configByte};
        } else if (option == (byte)0x01) {
            // Fixed 26 bytes: the option at index 0, key from index 1 and version at index 25. A
            // 16-byte key leaves indices 17 to 24 as zero, and a key longer than 25 bytes throws.
            result = new byte[26];
            result[0] = option;
            for (int i = 1; i <= appDefaultKey.length; i++) {
                result[i] = appDefaultKey[i-1];
            }
            result[25] = appDefaultKeyVersion;
        } else if (option == (byte) 0x02) {
            // Output length follows the ATS; for example, a 5-byte ATS gives 6 bytes with option
            // 0x02 first.
            result = new byte[userDefinedATS.length + 1];
            result[0] = option;
            for (int i = 1; i <= userDefinedATS.length; i++) {
                result[i] = userDefinedATS[i-1];
            }
        }

        // Stays null only if option holds a value no setter assigns.
        return result;
    }
}
