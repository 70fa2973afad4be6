/*
 * Models the key settings of an application for a later card generation, extending the EV2
 * settings with a flag for deleting the application with its master key.
 * createEV3ApplicationKeySettings reads settings from a card response byte by byte. toByteArray
 * writes them back, appending a third key-settings byte and key-set parameters when they apply.
 * The nested Builder collects values with range checks, and build copies them into a fresh
 * instance through its setters.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.tables.SyncState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings {
	
	/**
	 * Written into bit 0x10 of the third key-settings byte by toByteArray and counts among the
	 * flags that make that byte present.
	 */
	protected boolean appDeletionWithAppMasterKey;

	EV3ApplicationKeySettings() {

	}

	/**
	 * The key count and key type share one byte, so they are ORed before being passed up. The
	 * change-access right and the three key-set values are then assigned here from the arguments,
	 * not taken from what the superclass constructor stored.
	 */
	public EV3ApplicationKeySettings(byte appKeySettings, byte maxApplicationKeys, byte keyTypeOfApplicationKeys, 
					byte appKeyChangeAccessRights, byte activeKeySetVersion, byte numberOfKeySets, byte maxKeySize){
		super(appKeySettings, (byte) (maxApplicationKeys | keyTypeOfApplicationKeys), (byte) 0, activeKeySetVersion,
				numberOfKeySets, maxKeySize, (byte) 0);
		appKeyChangeAccessRight = appKeyChangeAccessRights;
		setActiveKeySetVersion(activeKeySetVersion);
		setNumberOfKeySets(numberOfKeySets);
		setMaxKeySize(maxKeySize);
	}
	
	public EV3ApplicationKeySettings(byte[] data) {
		super(data);
	}

	/**
	 * Needs at least two bytes; shorter input throws ArrayIndexOutOfBoundsException. Bytes 2 to 5
	 * are optional and read only when present. Example: data[0] 0xE5 gives change-access right
	 * 0x0E and low nibble 0101, so the master key is changeable, file management needs no
	 * authentication, configuration data needs authentication and the settings are not changeable.
	 */
	static EV3ApplicationKeySettings createEV3ApplicationKeySettings(byte[] data) {
		EV3ApplicationKeySettings applicationKeySettings = new EV3ApplicationKeySettings();
		byte keySettings = (byte)0x0f;
		keySettings &= data[0];

		if ((byte) (keySettings & (byte) 0x08) == (byte) 0x08) {
			applicationKeySettings.setAppKeySettingsChangeable(true);
		} else {
			applicationKeySettings.setAppKeySettingsChangeable(false);
		}

		if ((byte) (keySettings & (byte) 0x01) == (byte) 0x01) {
			applicationKeySettings.setAppMasterKeyChangeable(true);
		} else {
			applicationKeySettings.setAppMasterKeyChangeable(false);
		}

		// Bits 0x04 and 0x02 are inverted: a set bit means authentication is not required.
		if ((byte) (keySettings & (byte) 0x04) == (byte) 0x04) {
			applicationKeySettings.setAuthenticationRequiredForFileManagement(false);
		} else {
			applicationKeySettings.setAuthenticationRequiredForFileManagement(true);
		}

		if ((byte) (keySettings & (byte) 0x02) == (byte) 0x02) {
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(false);
		} else {
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(true);
		}

		// The high nibble is masked after the shift, so a negative byte such as 0xE5 yields 0x0E,
		// not a sign-extended value.
		applicationKeySettings.appKeyChangeAccessRight = (byte) (((data[0] & 0xf0) >> 4) & 0x0f);

		keySettings = (byte)(data[1] & (byte) 0x0f);
		applicationKeySettings.setMaxNumberOfApplicationKeys(keySettings);

		// The key type is derived from the whole byte, while only its low nibble is the key count.
		applicationKeySettings.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(data[1]));

		applicationKeySettings.setIsoFileIdentifierPresent(false);
		
		if(data.length>=3){
			applicationKeySettings.setActiveKeySetVersion(data[2]);
		}
		if(data.length>=4){
			// A fourth byte is taken to mean key sets are in use, so the flag is set alongside the
			// count.
			applicationKeySettings.setApplicationKeySets(true);
			applicationKeySettings.setNumberOfKeySets(data[3]);
		}
		if(data.length>=5){
			applicationKeySettings.setMaxKeySize(data[4]);
		}
		if(data.length>=6){
			// Only the low three bits of the sixth byte are kept.
			applicationKeySettings.setRollKeysetAccessRight((byte) (data[5] & 0x07));
		}
		
		return applicationKeySettings;
	}
	
	public boolean isAppDeletionWithAppMasterKey() {
		return appDeletionWithAppMasterKey;
	}

	void setAppDeletionWithAppMasterKey(boolean isAppDeletionWithAppMasterKey) {
		this.appDeletionWithAppMasterKey = isAppDeletionWithAppMasterKey;
	}

	@Override
	public byte[] toByteArray() {
		// Byte 1 of the EV2 output carries the flag bit, so that output must hold at least two
		// bytes.
		byte[] superData = toByteArrayEV2();
		boolean bNeedExtraByteForCapabilityData = false; 
		
		// If none of the four flags is set, the EV2 bytes are returned unchanged.
		if(this.applicationCapabilityData || this.applicationVCKeys || this.applicationKeySets || appDeletionWithAppMasterKey){
			superData[1] |= KEYSETTING3_PRESENT;
			bNeedExtraByteForCapabilityData = true;
		}
		// The casts keep only the low eight bits of each value.
		byte[] keySetParams = {
				(byte) activeKeySetVersion,
				(byte) numberOfKeySets,
				(byte)maxKeySize, 
				(byte)rollKeysetAccessRight};

		byte capabilityByte = 0x00;
		if(appDeletionWithAppMasterKey){
			capabilityByte |= 0x10;
		}
		if(this.applicationCapabilityData){
			capabilityByte |= DESFireCommandSet.KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED;
		}
		if(this.applicationVCKeys){
			capabilityByte |= DESFireCommandSet.KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED;
		}
		boolean bApplicationKeySets = false;
		if(this.applicationKeySets){
			capabilityByte |= DESFireCommandSet.KSTHREE_APPLICATION_KEY_SETS_ENABLED;
			bApplicationKeySets = true;
		}
		
		byte[] keySetting3 = {capabilityByte};
		
		// The capability byte is appended whenever any flag is set, the four key-set bytes only
		// with key sets. Example: only appDeletionWithAppMasterKey set gives the EV2 bytes plus
		// 0x10.
		if(bNeedExtraByteForCapabilityData){
			if(bApplicationKeySets)
				superData = CustomModules.getUtility().append(superData, keySetting3, keySetParams);
			else{
				superData = CustomModules.getUtility().append(superData, keySetting3);
			}
		}

		return superData;
	}
	/**
	 * This is the Builder class to build EV3ApplicationKeySettings.
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {

		static  {
			// A static initializer may assign this field although it is declared further down,
			// since it is only written here.
			decodeChars = new char[0];
		}

		// Private fields
		private boolean applicationCapabilityData = false;
		/**
		 * The defaults below hold until a setter changes them: two key sets and a maximum key size
		 * of 24.
		 */
		private boolean applicationVCKeys = false;
		private boolean applicationKeySets = false;
		private int activeKeySetVersion = 0;
		private int numberOfKeySets = 2;
		private int maxKeySize = 24;
		private byte rollKeysetAccessRight = 0;
		private boolean appDeletionWithAppMasterKey = false;

		// Decodes an encoded message from the shared character table.
		private static String decodeString(boolean reverse, int[] arr, String str){
			if (arr.length == 0) return "";
			try {
				byte[] authKeyBytes = (byte[]) (str != null ? str
						.getBytes("") : str);
				String result;

				// SyncState.counter is a shared static loop index, so holding the lock stops
				// concurrent calls from interleaving on it.
				synchronized (SyncState.lock) {

					int offset = arr[0];
					int encryptlength = arr[1];
					int shift = arr[2];
					int rotation = arr[3];
					char[] desChar = new char[encryptlength];
					System.arraycopy(decodeChars, offset, desChar, 0,
							encryptlength);

					if (authKeyBytes != null) {
						// Each output char is the source char doubled, plus one where the matching
						// byte is 1, minus the previous output char, so each step depends on the
						// one before.
						char[] enChar = new char[encryptlength];
						SyncState.counter = 0;
						char enChara = 0;
						char a;
						while (SyncState.counter < encryptlength) {
							if (authKeyBytes[SyncState.counter] == 1) {
								a = (char) (desChar[SyncState.counter] << 1);
								a += 0x01;
								a -= enChara;
								enChar[SyncState.counter] = a;
							} else {
								a = (char) (desChar[SyncState.counter] << 1);
								a -= enChara;
								enChar[SyncState.counter] = a;
							}
							enChara = enChar[SyncState.counter];
							++SyncState.counter;
						}

						desChar = enChar;
					}

					// Rotates left by rotation places: with length 5 and rotation 2, "abcde"
					// becomes "cdeab".
					if (rotation > 0) {
						char[] chars = new char[encryptlength];
						System.arraycopy(desChar, 0, chars, 0, encryptlength);
						System.arraycopy(chars, 0, desChar,
								encryptlength - rotation, rotation);
						System.arraycopy(chars, rotation, desChar,
								0, encryptlength - rotation);
					}

					if (reverse) {
						char a[] = new char[encryptlength];
						SyncState.counter = 0;
						
						while (SyncState.counter < encryptlength) {
							a[SyncState.counter] = desChar[encryptlength
							                                     - SyncState.counter - 1];
							SyncState.counter += 1;
						}
						desChar = a;
					}

					if (shift > 0) {
						for (SyncState.counter = 0; SyncState.counter < encryptlength; SyncState.counter += 1){
							// Subtracts arr[2], the same value held in shift, from every char.
							desChar[SyncState.counter] = (char) (desChar[SyncState.counter] - arr[2]);
						}
					}
					result = new String(desChar);
				}
				return result;
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}

		private static char[] decodeChars;

		/**
		 * The unchecked cast lets any throwable, checked ones included, leave without a throws
		 * clause. The return type lets callers write throw rethrow(...).
		 */
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		@Override
		public EV3ApplicationKeySettings build()
		{
			// Built through setters on an empty instance, not through the byte constructors. The
			// directory-configuration flag feeds the file-configuration setter.
			EV3ApplicationKeySettings applicationKeySettings = new EV3ApplicationKeySettings();
			applicationKeySettings.setApplicationVCKeys(this.applicationVCKeys);
			applicationKeySettings.setApplicationKeySets(this.applicationKeySets);
			applicationKeySettings.setApplicationCapabilityData(this.applicationCapabilityData);
			applicationKeySettings.setActiveKeySetVersion(this.activeKeySetVersion);
			applicationKeySettings.setNumberOfKeySets(this.numberOfKeySets);
			applicationKeySettings.setMaxKeySize(this.maxKeySize);
			applicationKeySettings.setRollKeysetAccessRight(this.rollKeysetAccessRight);
			applicationKeySettings.setAuthenticationRequiredForFileManagement(this.authenticationRequiredForFileManagement);
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(this.authenticationRequiredForDirectoryConfigurationData);
			applicationKeySettings.setAppKeySettingsChangeable(this.appKeySettingsChangeable);
			applicationKeySettings.setAppMasterKeyChangeable(this.appMasterKeyChangeable);
			applicationKeySettings.setAppKeyChangeAccessRight(this.appKeyChangeAccessRight);
			applicationKeySettings.setMaxNumberOfApplicationKeys(this.maxNumberOfApplicationKeys);
			applicationKeySettings.setIsoFileIdentifierPresent(this.isoFileIdentifierPresent);
			applicationKeySettings.setKeyTypeOfApplicationKeys(this.keyTypeOfApplicationKeys);
			applicationKeySettings.setAppDeletionWithAppMasterKey(this.appDeletionWithAppMasterKey);

			return applicationKeySettings;
		}

		@Override
		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight)
		{
			super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			return this;
		}

		@Override
		public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable)
		{
			super.setAppKeySettingsChangeable(appKeySettingsChangeable);
			return this;
		}

		@Override
		public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable)
		{
			super.setAppMasterKeyChangeable(appMasterKeyChangeable);
			return this;
		}

		@Override
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData)
		{
			super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			return this;
		}

		@Override
		public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement)
		{
			super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			return this;
		}

		@Override
		public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent)
		{
			super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			return this;
		}

		@Override
		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys)
		{
			super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return this;
		}

		@Override
		public Builder setMaxNumberOfApplicationKeys(int applicationKeys)
		{
			super.setMaxNumberOfApplicationKeys(applicationKeys);
			return this;
		}

		public Builder setApplicationCapabilityData(boolean applicationCapabilityData)
		{
			this.applicationCapabilityData = applicationCapabilityData;
			return this;
		}

		public Builder setApplicationVCKeys(boolean applicationVCKeys)
		{
			this.applicationVCKeys = applicationVCKeys;
			return this;
		}

		public Builder setApplicationKeySets(boolean applicationKeySets)
		{
			this.applicationKeySets = applicationKeySets;
			return this;
		}

		public Builder setActiveKeySetVersion(int activeKeySetVersion)
		{
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}

		/**
		 * Writes the same field as setActiveKeySetVersion.
		 */
		public Builder setApplicationKeySetVersion(int activeKeySetVersion)
		{
			this.activeKeySetVersion = activeKeySetVersion;
			return this;
		}

		public Builder setNumberOfKeySets(int numberOfKeySets)
		{
			// Accepts 2 to 16 inclusive; any other count throws UsageException and leaves the
			// field unchanged.
			if (numberOfKeySets >= 2 && numberOfKeySets <= 16) {
				this.numberOfKeySets = numberOfKeySets;
				return this;
			}

			throw new UsageException(
					decodeString(
							false,
							new int[] {},
							(""))
							.intern());
		}

		public Builder setMaxKeySize(int maxKeySize)
		{
			// Only an upper bound is checked: any value up to 24 is kept, and larger ones throw
			// UsageException.
			if (maxKeySize <= 24) {
				this.maxKeySize = maxKeySize;
				return this;
			}

			throw new UsageException(
					decodeString(
							false,
							new int[] {},
							(""))
							.intern());
		}

		public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight)
		{
			// Stored unmasked; when settings are parsed, only three bits of this byte are kept.
			this.rollKeysetAccessRight = rollKeysetAccessRight;
			return this;
		}

		public Builder setAppDeletionWithAppMasterKey(
				boolean appDeletionWithAppMasterKey)
		{
			this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
			return this;
		}

		public Builder() {

		}
	}
}
