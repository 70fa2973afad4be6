/*
 * Holds the key settings of a DESFire EV2 application, extending the EV1 settings with three flags
 * (key sets, VC keys, capability data) and four key-set parameters. Instances are filled from raw
 * setting bytes by the constructors, from a settings response by createEV2ApplicationKeySettings,
 * or by Builder, all through package-private setters on shared protected fields. toByteArray
 * reverses the process, adding the flag byte and the key-set parameters to the EV1 bytes only when
 * the matching flags are set. Builder's EV1 overrides forward to _2 methods so chaining keeps
 * returning the EV2 builder.
 */
package com.ralvelor.nfclib.desfire;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.tables.TableCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This Class Denotes The Application Key Settings for an EV2 Card
 */
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {
	/**
	 * Bit in the second settings byte that marks a following third key settings byte; for example
	 * 0x15 has it set, 0x05 does not.
	 */
	protected static final byte KEYSETTING3_PRESENT = 0x10;
	protected boolean applicationCapabilityData = false;
	protected boolean applicationVCKeys = false;
	protected boolean applicationKeySets = false;
	/**
	 * The four key-set parameters are filled by the parsers only when key sets are enabled, while
	 * the Builder always copies them; toByteArray writes them only when applicationKeySets is
	 * true.
	 */
	protected int activeKeySetVersion;
	protected int numberOfKeySets;
	protected int maxKeySize;
	protected byte rollKeysetAccessRight;

	/**
	 * Leaves every field at its default; the factory method and Builder fill it through the
	 * setters afterwards.
	 */
	EV2ApplicationKeySettings() {
	}

	/**
	 * The third byte is read only when appKeys carries KEYSETTING3_PRESENT, and the key-set
	 * parameters only when its bit 0x01 turned key sets on. Example: appKeys 0x15 with keysetting3
	 * 0x05 enables key sets and capability data but not VC keys, then stores all four parameters;
	 * with appKeys 0x05 everything beyond the EV1 part is ignored.
	 */
	public EV2ApplicationKeySettings(byte appKeySettings, byte appKeys,
			byte keysetting3, byte activeKeySetVersion, byte numberOfKeySets,
			byte maxKeySize, byte rollKeysetAccessRight) {
		super(appKeySettings, appKeys);
		if ((appKeys & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {
			setApplicationKeySets((keysetting3 & 0x01) == 0x01);
			setApplicationVCKeys((keysetting3 & 0x02) == 0x02);
			setApplicationCapabilityData((keysetting3 & 0x04) == 0x04);
		}
		// Must come after the flag parsing above, since it tests the flag that parsing just set.
		if (isApplicationKeySetsSet()) {
			setActiveKeySetVersion(activeKeySetVersion);
			setNumberOfKeySets(numberOfKeySets);
			setMaxKeySize(maxKeySize);
			setRollKeysetAccessRight(rollKeysetAccessRight);
		}
	}

	/**
	 * Expects the EV1 bytes, then keysetting3, version, count, max size and roll right; each
	 * trailing field is read only if the array reaches it, so a short array leaves later fields at
	 * zero.
	 */
	public EV2ApplicationKeySettings(byte[] keySettings) {
		super(keySettings);

		if (((keySettings[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT)
				&& keySettings.length >= 3) {
			setApplicationKeySets((keySettings[2] & 0x01) == 0x01);
			setApplicationVCKeys((keySettings[2] & 0x02) == 0x02);
			setApplicationCapabilityData((keySettings[2] & 0x04) == 0x04);
		}
		if (isApplicationKeySetsSet() && keySettings.length >= 4) {
			// The byte widens to int with its sign, so 0x80 is stored as -128; toByteArray casts
			// it back to the same byte.
			setActiveKeySetVersion(keySettings[3]);
		}
		if (isApplicationKeySetsSet() && keySettings.length >= 5) {
			setNumberOfKeySets(keySettings[4]);
		}
		if (isApplicationKeySetsSet() && keySettings.length >= 6) {
			setMaxKeySize(keySettings[5]);
		}
		if (isApplicationKeySetsSet() && keySettings.length >= 7) {
			// Keeps only the low three bits: 0x0D becomes 0x05.
			setRollKeysetAccessRight((byte) (keySettings[6] & 0x07));
		}
	}

	/**
	 * Reads a settings response where byte 0 packs the change-access right (high nibble) and four
	 * permission bits (low nibble), byte 1 holds key count and type, and bytes 2 to 5 carry the
	 * key-set fields. Unlike the constructors it ignores KEYSETTING3_PRESENT and relies only on
	 * array length.
	 */
	static EV2ApplicationKeySettings createEV2ApplicationKeySettings(
			byte[] appSettings) {
		EV2ApplicationKeySettings ev2ApplicationKeySettings = new EV2ApplicationKeySettings();
		byte keySettings = (byte) (appSettings[0] & 0x0F);
		if ((keySettings & 0x08) == 0x08) {
			ev2ApplicationKeySettings.setAppKeySettingsChangeable(true);
		} else {
			ev2ApplicationKeySettings.setAppKeySettingsChangeable(false);
		}
		if ((keySettings & 0x01) == 0x01) {
			ev2ApplicationKeySettings.setAppMasterKeyChangeable(true);
		} else {
			ev2ApplicationKeySettings.setAppMasterKeyChangeable(false);
		}
		// The file flags are inverted, a set bit meaning no authentication. Example: byte 0 = 0x2B
		// gives low nibble 0xB, so settings and master key are changeable, 0x04 is clear so file
		// management needs authentication, and 0x02 is set so configuration data does not.
		if ((keySettings & 0x04) == 0x04) {
			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(false);
		} else {
			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(true);
		}
		if ((keySettings & 0x02) == 0x02) {
			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(false);
		} else {
			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(true);
		}
		// Takes the high nibble: 0x2B gives 2 and 0xE1 gives 0x0E.
		ev2ApplicationKeySettings.appKeyChangeAccessRight = (byte) (((appSettings[0] & 0xFF) >> 4) & 0x0F);
		// The low nibble is the key count, so 0x85 yields 5; the key type is derived from the same
		// whole byte.
		ev2ApplicationKeySettings
				.setMaxNumberOfApplicationKeys((byte) (appSettings[1] & 0x0F));
		ev2ApplicationKeySettings
				.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(appSettings[1]));

		ev2ApplicationKeySettings.setIsoFileIdentifierPresent(false);
		// A three-byte response stores the version but leaves applicationKeySets false; only a
		// fourth byte turns key sets on.
		if (appSettings.length >= 3) {
			ev2ApplicationKeySettings.setActiveKeySetVersion(appSettings[2]);
		}
		if (appSettings.length >= 4) {
			ev2ApplicationKeySettings.setApplicationKeySets(true);
			ev2ApplicationKeySettings.setNumberOfKeySets(appSettings[3]);
		}
		if (appSettings.length >= 5) {
			ev2ApplicationKeySettings.setMaxKeySize(appSettings[4]);
		}
		if (appSettings.length >= 6) {
			ev2ApplicationKeySettings
					.setRollKeysetAccessRight((byte) (appSettings[5] & 0x07));
		}

		return ev2ApplicationKeySettings;
	}

	public boolean isApplicationCapabilityDataSet() {
		return applicationCapabilityData;
	}

	void setApplicationCapabilityData(boolean applicationCapabilityData) {
		this.applicationCapabilityData = applicationCapabilityData;
	}

	public boolean isApplicationVCKeysSet() {
		return applicationVCKeys;
	}

	void setApplicationVCKeys(boolean applicationVCKeys) {
		this.applicationVCKeys = applicationVCKeys;
	}

	public boolean isApplicationKeySetsSet() {
		return applicationKeySets;
	}

	void setApplicationKeySets(boolean applicationKeySets) {
		this.applicationKeySets = applicationKeySets;
	}

	public int getActiveKeySetVersion() {
		return activeKeySetVersion;
	}

	/**
	 * Package-private alias returning the same field as getActiveKeySetVersion.
	 */
	int getApplicationKeySetVersion() {
		return activeKeySetVersion;
	}

	void setActiveKeySetVersion(int activeKeySetVersion) {
		this.activeKeySetVersion = activeKeySetVersion;
	}

	public int getNumberOfKeySets() {
		return numberOfKeySets;
	}

	void setNumberOfKeySets(int numberOfKeySets) {
		this.numberOfKeySets = numberOfKeySets;
	}

	public int getMaxKeySize() {
		return maxKeySize;
	}

	void setMaxKeySize(int maxKeySize) {
		this.maxKeySize = maxKeySize;
	}

	public byte getRollKeysetAccessRight() {
		return rollKeysetAccessRight;
	}

	void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
		this.rollKeysetAccessRight = rollKeysetAccessRight;
	}

	/**
	 * Returns the key settings as a byte array, without the EV2 extension bytes.
	 */
	public byte[] toByteArrayEV2() {
		return super.toByteArray();
	}

	/**
	 * Starts from the EV1 bytes, sets KEYSETTING3_PRESENT in byte 1 if any EV2 flag is on, then
	 * appends the flag byte and, only with key sets on, the four parameters. Example: only VC keys
	 * enabled adds one byte; key sets enabled adds five. With no flags the result matches
	 * toByteArrayEV2.
	 */
	@Override
	public byte[] toByteArray() {
		byte[] keySettings = super.toByteArray();

		boolean keySetting3Present = false;
		if (applicationCapabilityData || applicationVCKeys
				|| applicationKeySets) {
			keySetting3Present = true;
			keySettings[1] |= KEYSETTING3_PRESENT;
		}

		byte[] keySetParams = new byte[4];
		int index = 0;
		// Each int is cut to its low byte, so 0x118 would be written as 0x18.
		keySetParams[index++] = (byte) activeKeySetVersion;
		keySetParams[index++] = (byte) numberOfKeySets;
		keySetParams[index++] = (byte) maxKeySize;
		keySetParams[index++] = (byte) rollKeysetAccessRight;
		byte keySettingParam3 = 0;
		if (applicationCapabilityData) {
			keySettingParam3 |= DESFireCommandSet.KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED;
		}
		if (applicationVCKeys) {
			keySettingParam3 |= DESFireCommandSet.KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED;
		}
		boolean addKeySettingParam2 = false;
		if (applicationKeySets) {
			keySettingParam3 |= DESFireCommandSet.KSTHREE_APPLICATION_KEY_SETS_ENABLED;
			addKeySettingParam2 = true;
		}

		if (keySetting3Present) {
			if (addKeySettingParam2) {
				keySettings = CustomModules.getUtility().append(
						keySettings, new byte[]{keySettingParam3},
						keySetParams);
			} else {
				keySettings = CustomModules.getUtility().append(
						keySettings, new byte[]{keySettingParam3});
			}
		}
		return keySettings;
	}

	/**
	 * Builder Class for EV2 Application Key Settings.
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {
		/**
		 * XOR key used by decodeString.
		 */
		private static long decodeKey = -1910853029334701973L;
		private boolean applicationCapabilityData = false;
		private boolean applicationVCKeys = false;
		private boolean applicationKeySets = false;
		private int activeKeySetVersion = 0x00;
		/**
		 * Defaults fall inside the ranges the setters below enforce.
		 */
		private int numberOfKeySets = 0x02;// Max: 0x10, Min: 0x2
		private int maxKeySize = 0x18;// 0x18: 24 bytes
		private byte rollKeysetAccessRight = 0x00;

		/**
		 * Returns the EV2 instance typed as the EV1 class; callers needing EV2 getters can use
		 * build_2 directly.
		 */
		@Override
		public EV1ApplicationKeySettings build() {
			return build_2();
		}

		/**
		 * Each EV1 setter override forwards to its _2 twin, which updates the parent state and
		 * returns this, so the same builder continues the chain.
		 */
		@Override
		public EV1ApplicationKeySettings.Builder setAppKeyChangeAccessRight(byte appKeyChangeAccess) {
			return setAppKeyChangeAccessRight_2(appKeyChangeAccess);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			return setAppKeySettingsChangeable_2(appKeySettingsChangeable);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
			return setAppMasterKeyChangeable_2(appMasterKeyChangeable);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authenticationRequiredForConf) {
			return setAuthenticationRequiredForDirectoryConfigurationData_2(authenticationRequiredForConf);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagement(
				boolean authenticationRequiredForFiles) {
			return setAuthenticationRequiredForFileManagement_2(authenticationRequiredForFiles);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setIsoFileIdentifierPresent(boolean isoFileIdPresent) {
			return setIsoFileIdentifierPresent_2(isoFileIdPresent);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setKeyTypeOfApplicationKeys(KeyType keyTypeAppKeys) {
			return setKeyTypeOfApplicationKeys_2(keyTypeAppKeys);
		}

		@Override
		public EV1ApplicationKeySettings.Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
			return setMaxNumberOfApplicationKeys_2(maxNumberOfApplicationKeys);
		}

		/**
		 * The _2 setters return Builder so EV2-only setters can follow in a chain without a cast.
		 */
		public Builder setAppMasterKeyChangeable_2(boolean appMasterKeyChangeable) {
			super.setAppMasterKeyChangeable(appMasterKeyChangeable);
			return this;
		}

		public Builder setAuthenticationRequiredForDirectoryConfigurationData_2(
				boolean authenticationRequiredForConf) {
			super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForConf);
			return this;
		}

		public Builder setAppKeySettingsChangeable_2(boolean appKeySettingsChangeable) {
			super.setAppKeySettingsChangeable(appKeySettingsChangeable);
			return this;
		}

		public Builder setAuthenticationRequiredForFileManagement_2(
				boolean authenticationRequiredForFiles) {
			super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFiles);
			return this;
		}

		public Builder setAppKeyChangeAccessRight_2(byte appKeyChangeAccess) {
			super.setAppKeyChangeAccessRight(appKeyChangeAccess);
			return this;
		}

		public Builder setMaxNumberOfApplicationKeys_2(int maxNumberOfApplicationKeys) {
			super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			return this;
		}

		public Builder setIsoFileIdentifierPresent_2(boolean isoFileIdPresent) {
			super.setIsoFileIdentifierPresent(isoFileIdPresent);
			return this;
		}

		public Builder setKeyTypeOfApplicationKeys_2(KeyType keyTypeAppKeys) {
			super.setKeyTypeOfApplicationKeys(keyTypeAppKeys);
			return this;
		}

		public Builder setApplicationCapabilityData(
				boolean applicationCapabilityData) {
			this.applicationCapabilityData = applicationCapabilityData;
			return this;
		}

		public Builder setApplicationVCKeys(boolean applicationVCKeys) {
			this.applicationVCKeys = applicationVCKeys;
			return this;
		}

		public Builder setApplicationKeySets(boolean applicationKeySets) {
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		public Builder setActiveKeySetVersion(int activeKeySetVersion) {
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}

		/**
		 * Alias writing the same field as setActiveKeySetVersion.
		 */
		public Builder setApplicationKeySetVersion(int applicationKeySetVersion) {
			this.activeKeySetVersion = applicationKeySetVersion;
			return this;
		}

		/**
		 * Accepts 2 to 16 inclusive; 1 or 17 throw UsageException with a message built by
		 * decodeString.
		 */
		public Builder setNumberOfKeySets(int numberOfKeySets) {
			if (numberOfKeySets < 2 || numberOfKeySets > 16) {
				throw new UsageException(decodeString("",
						30773 - (ViewConfiguration.getDoubleTapTimeout() >> 16))
						.intern());
			}

			this.numberOfKeySets = numberOfKeySets;
			return this;
		}

		/**
		 * Only an upper bound is checked: 25 passes, 26 throws, and zero or negative values are
		 * accepted.
		 */
		public Builder setMaxKeySize(int maxKeySize) {
			if (maxKeySize > 25) {
				throw new UsageException(decodeString("",
						12601 - KeyEvent.normalizeMetaState(0)).intern());
			}

			this.maxKeySize = maxKeySize;
			return this;
		}

		public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}

		/**
		 * Copies every builder field into a fresh instance, key-set parameters included even when
		 * key sets are off; the directory configuration flag becomes the object's file
		 * configuration data flag.
		 */
		public EV2ApplicationKeySettings build_2() {
			EV2ApplicationKeySettings ev2ApplicationKeySettings = new EV2ApplicationKeySettings();
			ev2ApplicationKeySettings.setApplicationVCKeys(applicationVCKeys);
			ev2ApplicationKeySettings
					.setApplicationKeySets(applicationKeySets);
			ev2ApplicationKeySettings
					.setApplicationCapabilityData(applicationCapabilityData);

			ev2ApplicationKeySettings
					.setActiveKeySetVersion(activeKeySetVersion);
			ev2ApplicationKeySettings.setNumberOfKeySets(numberOfKeySets);
			ev2ApplicationKeySettings.setMaxKeySize(maxKeySize);
			ev2ApplicationKeySettings
					.setRollKeysetAccessRight(rollKeysetAccessRight);

			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			ev2ApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			ev2ApplicationKeySettings
					.setAppKeySettingsChangeable(appKeySettingsChangeable);
			ev2ApplicationKeySettings
					.setAppMasterKeyChangeable(appMasterKeyChangeable);
			ev2ApplicationKeySettings
					.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			ev2ApplicationKeySettings
					.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			ev2ApplicationKeySettings
					.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			ev2ApplicationKeySettings
					.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return ev2ApplicationKeySettings;
		}

		/**
		 * Decodes an encoded message string by XOR-ing each character with
		 * its index times the given step and the builder's decode key.
		 */
		private static String decodeString(String encoded, int step) {
			char[] source = encoded != null ? encoded.toCharArray() : null;
			String decoded;
			// The lock guards the static TableCipher fields used as state and loop index, so
			// concurrent calls cannot interleave their updates.
			synchronized (TableCipher.lock) {
				TableCipher.state = step;
				char[] result = new char[source.length];
				TableCipher.index = 0;
				while (TableCipher.index < source.length) {
					// char ^ int ^ long yields a long; the casts keep its low 16 bits as the
					// output character.
					result[TableCipher.index] = (char) (int) (source[TableCipher.index]
							^ TableCipher.index * TableCipher.state ^ decodeKey);
					TableCipher.index++;
				}
				decoded = new String(result);
			}
			return decoded;
		}
	}
}
