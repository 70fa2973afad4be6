package com.ralvelor.nfclib.desfire;

/**
 * This is ONLY for type C1 card application.
 * With MIFARE Identity Card, this will be support for File Control Indicators.
 * 
 */
public class MIFAREIdentityUtility {

	private static MIFAREIdentityUtility singleton = null;

	private MIFAREIdentityUtility(){

	}

	/**
	 * This is a singleton type instance
	 * 
	 * @return instance of MIFARE Identity Utility class.
	 */
	public static MIFAREIdentityUtility getInstance() {
		if(singleton == null) {
			singleton = new MIFAREIdentityUtility();
		}
		return singleton;
	}

	/**
	 * 
	 * This is ONLY for type C1 card application.
	 * With MIFARE Identity Card, this will be support for File Control Indicators.
	 */
	public IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(byte[] FCIData) {
		return new IdentityFCIInfoForC1Type(FCIData);
	}
}
