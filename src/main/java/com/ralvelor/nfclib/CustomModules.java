/*
 * Bundles the parts the card commands use: an APDU handler, crypto, a logger and a utility. The
 * utility is static and shared by every instance. The constructor builds the default Crypto around
 * that utility, so a utility passed to setUtility before construction is the one Crypto receives.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

public class CustomModules {
	
	private static IUtility utility = null;
	private IApduHandler apduHandler = null;
	private ICrypto crypto = null;
	private ILogger logger = null;

	public CustomModules() {
		logger = new NxpLogger();
		utility = getUtility();
		crypto = new Crypto(utility);
	}
	
	/**
	 * Stays null until set, and ISOCommands sends every APDU through it.
	 */
	public void setTransceive(IApduHandler handler){
		apduHandler = handler;
	}
	
	public void setCrypto(ICrypto crypto){
		this.crypto = crypto;
	}
	
	public static void setUtility(IUtility utility){
		CustomModules.utility = utility;
	}
	
	public IApduHandler getTransceive(){
		return apduHandler;
	}
	
	public ICrypto getCrypto(){
		return crypto;
	}

	public ILogger getLogger() {
		return logger;
	}
	
	public static IUtility getUtility() {
		if (utility == null)
			utility = new Utilities();
		return utility;
	}
}
