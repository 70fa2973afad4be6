/*
 * Maps the low four bits of a DESFire EV1 PICC key-settings byte to four booleans and back. The
 * byte constructor decodes a value that has been read, and toByteArray re-encodes the current
 * flags as a one-byte array. The nested Builder creates an instance through the no-argument
 * constructor and then sets all four flags. The setters are package-private, so outside the
 * package an instance is fixed once it is built or decoded. Two of the bits mean "authentication
 * not required", so their booleans are stored inverted.
 */
package com.ralvelor.nfclib.desfire;

public class EV1PICCKeySettings extends EV1KeySettings {
	
	/**
	 * Bit masks within the settings nibble; 0x02 and 0x04 are set when authentication is not
	 * needed, the opposite sense of the matching booleans.
	 */
	protected final static byte PICC_MASTERKEY_CHANGEABLE = 0x01;
	protected final static byte AUTH_NOT_REQUIRED_APPDIRECTORY_DATA = 0x02;
	protected final static byte PICC_KEYSETTINGS_CHANGEABLE = 0x08;
	
	protected final static byte AUTH_NOT_REQUIRED_APP_MANAGEMENT = 0x04;

	private boolean authenticationRequiredForApplicationManagement;

	private boolean piccKeySettingsChangeable;

	private boolean authenticationRequiredForDirectoryConfigurationData;

	private boolean piccMasterKeyChangeable;

	public boolean isAuthenticationRequiredForApplicationManagement() {
		return authenticationRequiredForApplicationManagement;
	}

	void setAuthenticationRequiredForApplicationManagement(boolean authenticationRequiredForApplicationManagement) {
		this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
	}

	public boolean isPiccKeySettingsChangeable() {
		return piccKeySettingsChangeable;
	}

	void setPiccKeySettingsChangeable(boolean piccKeySettingsChangeable) {
		this.piccKeySettingsChangeable = piccKeySettingsChangeable;
	}

	public boolean isAuthenticationRequiredForDirectoryConfigurationData() {
		return authenticationRequiredForDirectoryConfigurationData;
	}

	void setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
		this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
	}

	public boolean isPiccMasterKeyChangeable() {
		return piccMasterKeyChangeable;
	}

	void setPiccMasterKeyChangeable(boolean piccMasterKeyChangeable) {
		this.piccMasterKeyChangeable = piccMasterKeyChangeable;
	}

	/**
	 * Leaves every flag false; Builder.build uses it and then sets all four.
	 */
	protected EV1PICCKeySettings() {
		super();
	}

	/**
	 * Decodes each bit on its own, so any byte yields a complete instance: 0xF9 masks to 0x09, so
	 * both changeable flags are true and both authentication flags are true.
	 */
	public EV1PICCKeySettings(byte piccSettingsByte){
		// only the low nibble carries the PICC key settings
		byte value = (byte)(piccSettingsByte&0x0F);
		if((value & PICC_KEYSETTINGS_CHANGEABLE) == PICC_KEYSETTINGS_CHANGEABLE) {
			setPiccKeySettingsChangeable(true);
		}else {
			setPiccKeySettingsChangeable(false);
		}
		if((value & PICC_MASTERKEY_CHANGEABLE) == PICC_MASTERKEY_CHANGEABLE) {
			setPiccMasterKeyChangeable(true);
		}else {
			setPiccMasterKeyChangeable(false);
		}
		// A set bit clears the flag here; for example, 0x04 in the input means application
		// management needs no authentication.
		if((value & AUTH_NOT_REQUIRED_APP_MANAGEMENT) == AUTH_NOT_REQUIRED_APP_MANAGEMENT) {
			setAuthenticationRequiredForApplicationManagement(false);
		}else {
			setAuthenticationRequiredForApplicationManagement(true);
		}
		if((value & AUTH_NOT_REQUIRED_APPDIRECTORY_DATA) == AUTH_NOT_REQUIRED_APPDIRECTORY_DATA) {
			setAuthenticationRequiredForDirectoryConfigurationData(false);
		}else {
			setAuthenticationRequiredForDirectoryConfigurationData(true);
		}
	}

	/**
	 * Rebuilds the nibble from the flags, the inverse of the byte constructor; the upper four bits
	 * are always zero, so decoding 0xF9 and then encoding gives 0x09.
	 */
	@Override
	public byte[] toByteArray(){
		byte settings = 0;

		if(isPiccKeySettingsChangeable()){
			settings = (byte) (settings | PICC_KEYSETTINGS_CHANGEABLE); 
		}

		if(isPiccMasterKeyChangeable()) {
			settings = (byte) (settings | PICC_MASTERKEY_CHANGEABLE); 
		}

		// the bit is set when authentication is NOT required
		if(!isAuthenticationRequiredForApplicationManagement()){
			settings = (byte) (settings | AUTH_NOT_REQUIRED_APP_MANAGEMENT); 
		}
		
		if(!isAuthenticationRequiredForDirectoryConfigurationData()){
			settings = (byte) (settings | AUTH_NOT_REQUIRED_APPDIRECTORY_DATA); 
		}

		return new byte[]{settings};
	}

	/**
	 * Collects flags and creates the settings in one step; every default is true, so an untouched
	 * builder encodes as 0x09 (both changeable bits set, both authentication-not-required bits
	 * clear).
	 */
	public static class Builder {
		protected boolean piccMasterKeyChangeable = true;
		protected boolean authenticationRequiredForDirectoryConfigurationData = true;
		protected boolean authenticationRequiredForApplicationManagement = true;
		protected boolean piccKeySettingsChangeable = true;

		public Builder setPiccMasterKeyChangeable(boolean piccMasterKeyChangeable) {
			this.piccMasterKeyChangeable = piccMasterKeyChangeable;
			return this;
		}

		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authenticationRequiredForDirectoryConfigurationData) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
			return this;
		}

		public Builder setPiccKeySettingsChangeable(boolean piccKeySettingsChangeable) {
			this.piccKeySettingsChangeable = piccKeySettingsChangeable;
			return this;
		}

		public Builder setAuthenticationRequiredForApplicationManagement(
				boolean authenticationRequiredForApplicationManagement) {
			this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
			return this;
		}


		/**
		 * Returns a new instance on each call, so one builder can produce several independent
		 * settings objects.
		 */
		public EV1PICCKeySettings build() {
			EV1PICCKeySettings keySettings = new EV1PICCKeySettings();
			keySettings.setAuthenticationRequiredForApplicationManagement(authenticationRequiredForApplicationManagement);
			keySettings.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			keySettings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);
			keySettings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
			return keySettings;
		}
	}

}
