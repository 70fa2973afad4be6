/*
 * Forwards APDU byte arrays to an IReader, connecting it on first use.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler  implements IApduHandler {

	private IReader reader = null;
	
	public AndroidApduHandler(IReader reader) {
		this.reader = reader;
	}
	
	@Override
	public byte[] apduExchange(byte[] apduCmdArr) {
		// Connects only when the reader is not connected, and sets the 2000 timeout only right
		// after that connect; any failure of setTimeout is swallowed so the exchange still runs.
		if(!reader.isConnected()){
			reader.connect();
			try {
				reader.setTimeout(2000);
			} catch (Throwable ignored) {
				
			}
		}
		return reader.transceive(apduCmdArr);
	}

	@Override
	public IReader getReader() {
		return this.reader;
	}

}
