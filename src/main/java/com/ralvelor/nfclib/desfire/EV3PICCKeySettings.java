/*
 * Holds the single key-settings byte for an EV3 card. It extends the EV1 flags with a DAM-keys bit
 * (0x10). The byte constructor passes the raw value to the parent constructor and pulls out bit
 * 0x10 itself. The Builder instead sets every property through setters on a blank instance.
 * toByteArray rebuilds one flags byte from the current properties, so either creation path can be
 * re-encoded.
 */
package com.ralvelor.nfclib.desfire;

public class EV3PICCKeySettings extends EV1PICCKeySettings {

    private static final byte NXP_DAM_KEYS_ENABLED = 0x10;

    private boolean isNXPDamKeysEnabled = false;

    /**
     * Used only by Builder.build. It leaves the DAM flag false and relies on build to assign every
     * property afterwards.
     */
    private EV3PICCKeySettings() {

    }
    
    public EV3PICCKeySettings(byte keySettingFlags) {
        super(keySettingFlags);
        // The mask keeps only bit 0x10. For example, 0x1F & 0x10 gives 0x10, so the flag is true;
        // 0x0F & 0x10 gives 0, so it is false.
        setNXPDamKeys((NXP_DAM_KEYS_ENABLED & keySettingFlags) == NXP_DAM_KEYS_ENABLED);
    }

    /**
     * Package-private, so only code in this package, such as the Builder, can change the flag
     * after construction.
     */
    void setNXPDamKeys(boolean isNXPDamKeysEnabled) {
        this.isNXPDamKeysEnabled = isNXPDamKeysEnabled;
    }

    public boolean isNXPDamKeysEnabled() {
        return this.isNXPDamKeysEnabled;
    }

    @Override
    public byte[] toByteArray() {
        byte flags = 0;

        if (this.isPiccKeySettingsChangeable()) {
            flags |= PICC_KEYSETTINGS_CHANGEABLE;
        }
        if (this.isPiccMasterKeyChangeable()) {
            flags |= PICC_MASTERKEY_CHANGEABLE;
        }

        // Inverted logic: the bit is set when authentication is not required. A true property
        // therefore leaves this bit clear.
        if (this.isAuthenticationRequiredForApplicationManagement() == false) {
            flags |= AUTH_NOT_REQUIRED_APP_MANAGEMENT;
        }

        if (this.isAuthenticationRequiredForDirectoryConfigurationData() == false) {
            flags |= AUTH_NOT_REQUIRED_APPDIRECTORY_DATA;
        }
        
        if (this.isNXPDamKeysEnabled()) {
            flags |= NXP_DAM_KEYS_ENABLED;
        }

        // The result is always exactly one byte, even when no flag is set (value 0).
        byte[] buffer = new byte[1];
        buffer[0] = flags;
        return buffer;
    }

    public static class Builder extends EV1PICCKeySettings.Builder {

        private boolean isNXPDamKeysEnabled = false;

        public Builder setNXPDamKeys(boolean isNXPDamKeysEnabled) {
            this.isNXPDamKeysEnabled = isNXPDamKeysEnabled;
            return this;
        }

        @Override
        public EV3PICCKeySettings build() {
            // Copies the authentication, changeability and DAM fields held by the builder into the
            // new instance; none are read from a raw byte.
            EV3PICCKeySettings keySettings = new EV3PICCKeySettings();

            keySettings.setAuthenticationRequiredForApplicationManagement(
                    authenticationRequiredForApplicationManagement);
            keySettings.setAuthenticationRequiredForDirectoryConfigurationData(
                    authenticationRequiredForDirectoryConfigurationData);
            keySettings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);
            keySettings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
            keySettings.setNXPDamKeys(isNXPDamKeysEnabled);

            return keySettings;
        }
    }
}
