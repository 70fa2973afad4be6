/*
 * Returns the UID the current reader reports in its protocol details, or null when there is no
 * reader or no details.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IReader;

class MFPGetUID {

	private final CustomModules mCustomModules;

	public MFPGetUID(CustomModules customModules) {
		mCustomModules = customModules;
	}

	public byte[] getUID() {
		byte[] data = null;
		IReader reader = getReader();
		if (reader == null) {
			return data;
		}
		// getProtocolDetails is called twice, once for the null check and once to read uid.
		if (reader.getProtocolDetails() != null) {
			data = reader.getProtocolDetails().uid;
		}
		return data;
	}

	public IReader getReader() {
		return mCustomModules.getTransceive().getReader();
	}
}
