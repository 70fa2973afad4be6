/*
 * Holds an application's key settings as fields and converts between them and the two bytes KS1
 * and KS2: the array constructor decodes each bit field, toByteArray encodes the fields back, and
 * Builder fills a fresh instance through the package-private setters. The two file-related flags
 * are stored inverted against the card's bits, so true means authentication is required where the
 * bit is clear, and both decoding and encoding flip them.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;

/**
 * The key settings of an application as CreateApplication sends them (DESFire EV1 data sheet). KS1:
 * the key that may change the other keys (high nibble), key settings changeable (08), file
 * management free (04), configuration data free (02), master key changeable (01). KS2: key type (C0: 00
 * DES/2K3DES, 40 3K3DES, 80 AES), ISO file identifiers supported (20), KS3 present (10), number of
 * keys (0F).
 */
public class EV1ApplicationKeySettings {
    /**
     * Number of the key allowed to change the other keys, taken from KS1's high nibble; only its
     * low four bits reach KS1, because the byte cast in toByteArray drops whatever is shifted
     * above them.
     */
    byte appKeyChangeAccessRight;
    private boolean appKeySettingsChangeable;
    private boolean appMasterKeyChangeable;
    private boolean authenticationRequiredForFileManagement;
    private boolean authenticationRequiredForFileConfigurationData;
    private boolean isoFileIdentifierPresent;
    /**
     * Read from KS2's low nibble, 0 to 15; a larger value is masked to that nibble when encoded.
     */
    private int maxNumberOfApplicationKeys;
    private KeyType keyTypeOfApplicationKeys;

    EV1ApplicationKeySettings() {
    }

    /**
     * Packs the two bytes so that both constructors share one decoder.
     */
    EV1ApplicationKeySettings(byte appKeySettings, byte appKeys) {
        this(new byte[]{appKeySettings, appKeys});
    }

    /**
     * Needs at least two bytes, and a shorter array throws ArrayIndexOutOfBoundsException. For
     * example, {0x0F, 0x85} decodes to key-change key 0, every setting changeable, no
     * authentication for either file flag, AES128 keys, no ISO identifiers and 5 keys.
     */
    EV1ApplicationKeySettings(byte[] keySettings) {
        // Masking with 0xF0 before the shift stops the sign of a high byte from spreading, so 0xA0
        // gives 10 rather than a negative value.
        appKeyChangeAccessRight = (byte) ((keySettings[0] & 0xF0) >> 4);
        appKeySettingsChangeable = (keySettings[0] & 0x08) != 0;
        // Bits 02 and 04 are clear when authentication is needed, so these two flags test for
        // zero.
        authenticationRequiredForFileConfigurationData = (keySettings[0] & 0x02) == 0;
        authenticationRequiredForFileManagement = (keySettings[0] & 0x04) == 0;
        appMasterKeyChangeable = (keySettings[0] & 0x01) != 0;
        keyTypeOfApplicationKeys = getKeyTypeBaseOnKeySettingBytes(keySettings[1]);
        isoFileIdentifierPresent = (keySettings[1] & 0x20) != 0;
        maxNumberOfApplicationKeys = keySettings[1] & 0x0F;
    }

    /**
     * Only the top two bits decide the type; 0x00 and 0xC0 both fall to the default and give
     * TWO_KEY_THREEDES.
     */
    static KeyType getKeyTypeBaseOnKeySettingBytes(byte ks2) {
        switch (ks2 & 0xC0) {
            case 0x80:
                return KeyType.AES128;
            case 0x40:
                return KeyType.THREE_KEY_THREEDES;
            default:
                return KeyType.TWO_KEY_THREEDES;
        }
    }

    void setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
        this.appKeySettingsChangeable = appKeySettingsChangeable;
    }

    void setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
        this.appMasterKeyChangeable = appMasterKeyChangeable;
    }

    void setAuthenticationRequiredForFileManagement(boolean required) {
        authenticationRequiredForFileManagement = required;
    }

    void setAuthenticationRequiredForFileConfigurationData(boolean required) {
        authenticationRequiredForFileConfigurationData = required;
    }

    void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
        this.appKeyChangeAccessRight = appKeyChangeAccessRight;
    }

    void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
        this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
    }

    void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
        this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
    }

    void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
        this.isoFileIdentifierPresent = isoFileIdentifierPresent;
    }

    /** KS1 and KS2. */
    public byte[] toByteArray() {
        // The shift, masks and inversions mirror the decoding constructor. With the Builder
        // defaults (key 0, everything changeable, authentication required), KS1 comes out as 0x09.
        byte ks1 = (byte) (appKeyChangeAccessRight << 4 | (appKeySettingsChangeable ? 0x08 : 0)
                | (authenticationRequiredForFileConfigurationData ? 0 : 0x02)
                | (authenticationRequiredForFileManagement ? 0 : 0x04) | (appMasterKeyChangeable ? 0x01 : 0));
        // Any key type other than AES128 and THREE_KEY_THREEDES, null included, encodes as 00.
        byte keyType = (byte) (keyTypeOfApplicationKeys == KeyType.AES128 ? 0x80
                : keyTypeOfApplicationKeys == KeyType.THREE_KEY_THREEDES ? 0x40 : 0);
        // & binds before |, so only the key count is masked to its nibble. With the Builder
        // defaults (AES128, no ISO identifiers, one key), KS2 comes out as 0x81.
        return new byte[]{ks1, (byte) (keyType | (isoFileIdentifierPresent ? 0x20 : 0) | maxNumberOfApplicationKeys & 0x0F)};
    }

    /** Builds the settings; by default keys and settings are changeable and every operation needs authentication. */
    public static class Builder {
        protected boolean authenticationRequiredForFileManagement = true;
        protected boolean authenticationRequiredForDirectoryConfigurationData = true;
        protected boolean appKeySettingsChangeable = true;
        protected boolean appMasterKeyChangeable = true;
        /**
         * Left at 0, so key 0 changes the keys unless another value is set.
         */
        protected byte appKeyChangeAccessRight;
        protected int maxNumberOfApplicationKeys = 1;
        protected boolean isoFileIdentifierPresent;
        protected KeyType keyTypeOfApplicationKeys = KeyType.AES128;

        public Builder() {
        }

        public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
            this.appKeyChangeAccessRight = appKeyChangeAccessRight;
            return this;
        }

        public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
            this.appKeySettingsChangeable = appKeySettingsChangeable;
            return this;
        }

        public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
            this.appMasterKeyChangeable = appMasterKeyChangeable;
            return this;
        }

        public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean required) {
            authenticationRequiredForDirectoryConfigurationData = required;
            return this;
        }

        public Builder setAuthenticationRequiredForFileManagement(boolean required) {
            authenticationRequiredForFileManagement = required;
            return this;
        }

        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            this.isoFileIdentifierPresent = isoFileIdentifierPresent;
            return this;
        }

        public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
            this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
            return this;
        }

        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
            return this;
        }

        public EV1ApplicationKeySettings build() {
            // The no-argument constructor leaves every field at its Java default, so the setters
            // below supply all the values; without them the key type would stay null.
            EV1ApplicationKeySettings settings = new EV1ApplicationKeySettings();
            settings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            // The builder's directory configuration flag feeds the file configuration data bit
            // (02).
            settings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            settings.setAppKeySettingsChangeable(appKeySettingsChangeable);
            settings.setAppMasterKeyChangeable(appMasterKeyChangeable);
            settings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            settings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            settings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            settings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            return settings;
        }
    }
}
