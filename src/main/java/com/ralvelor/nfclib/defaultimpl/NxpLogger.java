/*
 * Implements ILogger on a java.util.logging Logger named after this class. Each level has one
 * static enabled flag, so enabling or disabling a level affects every instance; the flags start
 * true in the static initializer. log maps INFO, WARNING and ERROR to the JUL levels INFO, WARNING
 * and SEVERE and drops DEBUG. The Throwable overload builds one message and goes through that same
 * path. decryptString supplies text inserted between message parts, using the key set by initKey
 * and CharShuffler's shared fields.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.graphics.Color;
import android.graphics.ImageFormat;

import com.ralvelor.nfclib.tables.CharShuffler;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

	private Logger logger;

	/**
	 * Static rather than per instance, so shared by all NxpLogger objects.
	 */
	private static boolean infoEnabled;

	private static boolean warningEnabled;

	private static boolean errorEnabled;
	
	private static int sFlowCounter = 0;

	private static int sFlowStep = 1;

	static {

		// initKey runs first so decryptKey is set before any decryptString call from log.
		initKey();

		infoEnabled = true;

		warningEnabled = true;

		errorEnabled = true;
		// With sFlowStep at 1, sFlowCounter becomes 112, which is even, so the block below is
		// skipped at class load.
		sFlowCounter = sFlowStep + 111;

		sFlowCounter = sFlowCounter % 128;


		if(!(sFlowCounter%2==0)){
			try {
				Object[] obj = (Object[]) null;
				int length = obj.length;
			} catch (Throwable e) {
				throw e;
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralvelor.nfclib.interfaces.ILogger#log(com.ralvelor.nfclib.interfaces.ILogger
	 * .LogLevel, java.lang.String, java.lang.String)
	 */
	@Override
	public void log(LogLevel logLevel, String tag, String message) {
		
		sFlowStep = sFlowCounter + 49;

		sFlowStep = sFlowStep % 128;

		if(sFlowStep % 2 != 0 ){

		}

		// DEBUG returns before any output whatever the flags say.
		switch (logLevel) {
		case DEBUG:
			return;
		case INFO:
			switch (infoEnabled ? 1 : 0) {
			case 1:
				// Messages are written as tag, colon, message; the tag is also passed as the
				// record's single parameter, becoming the text "null" when tag is null.
				logger.log(Level.INFO, tag + ": " + message, String.valueOf(tag));
				return;
			case 0:
				sFlowCounter = sFlowStep + 41;

				sFlowCounter = sFlowCounter % 128;

				if(!(sFlowCounter%2==0)) {

				}
				return;
			}
			
			break;
		case WARNING:

			switch (warningEnabled ? 74 : 44) {
			case 74:
				sFlowStep = sFlowCounter + 87;

				sFlowStep = sFlowStep % 128;

				if(!(sFlowStep%2==0)){

				} else {

				}
				
				// WARNING uses the same tag-colon-message form at Level.WARNING.
				logger.log(Level.WARNING, tag + ": " + message, String.valueOf(tag));
				return;
			case 44:
				sFlowCounter = sFlowStep + 41;

				sFlowCounter = sFlowCounter % 128;

				if(sFlowCounter % 2==0) {

				}
				return;
			}
			
			break;
		case ERROR:
			
			// ERROR goes out as SEVERE, with the tag and message joined by text from decryptString
			// rather than a colon.
			if (errorEnabled) {
				logger.log(Level.SEVERE,
						tag+NxpLogger.decryptString("", ImageFormat.getBitsPerPixel(0) + 1).intern() + message, String.valueOf(tag));
			}
			break;

		default:
			break;
		}

		sFlowCounter = sFlowStep + 41;

		sFlowCounter = sFlowCounter % 128;

		if(sFlowCounter%2 != 0){}
		else {}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.interfaces.ILogger#enableLogging(com.ralvelor.nfclib
	 * .interfaces.ILogger.LogLevel)
	 */
	@Override
	public void enableLogging(LogLevel logLevel) {
		// Enabling DEBUG has no effect because log drops that level unconditionally.
		switch (logLevel) {
		case DEBUG:
			break;
		case INFO:
			infoEnabled = true;
			sFlowCounter = sFlowStep + 121;

			sFlowCounter = sFlowCounter % 128;

			if(!(sFlowCounter%2==0)){}else {}
			break;
		case WARNING:
			warningEnabled = true;
			break;
		case ERROR:
			errorEnabled = true;
			sFlowCounter = sFlowStep + 97;

			sFlowCounter = sFlowCounter % 128;

			if(!(sFlowCounter%2==0)) {
				try {
					Object[] obj = (Object[]) null;
					int length = obj.length;
				} catch (Throwable e) {
					throw e;
				}
			}
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.interfaces.ILogger#disableLogging(com.ralvelor.nfclib
	 * .interfaces.ILogger.LogLevel)
	 */
	@Override
	public void disableLogging(LogLevel logLevel) {
		// The flags are static, so disabling a level here silences it for all instances.
		switch (logLevel) {
		case DEBUG:
			break;
		case INFO:
			infoEnabled = false;
			break;
		case WARNING:
			warningEnabled = false;
			sFlowStep = sFlowCounter + 95;

			sFlowStep = sFlowStep % 128;

			if(!(sFlowStep%2==0)) {}
			break;
		case ERROR:
			errorEnabled = false;
			break;
		default:
			sFlowStep = sFlowCounter + 121;

			sFlowStep = sFlowStep % 128;

			if(!(sFlowStep%2==0)){

			} else {

			}

			break;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralvelor.nfclib.interfaces.ILogger#log(com.ralvelor.nfclib.interfaces.ILogger
	 * .LogLevel, java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void log(LogLevel logLevel, String tag, String message, Throwable t) {
		// The Throwable is reduced to its message appended to the text; its stack trace is not
		// logged, and a null t throws NullPointerException. The level flags apply through the
		// three-argument log.
		log(logLevel, tag, message + NxpLogger.decryptString("", Color.argb(0, 0, 0, 0)).intern() + t.getMessage());
		sFlowCounter = sFlowStep + 35;

		sFlowCounter = sFlowCounter % 128;

		if(sFlowCounter % 2==0){

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralvelor.nfclib.interfaces.ILogger#isLoggingEnabled(com.ralvelor.nfclib
	 * .interfaces.ILogger.LogLevel)
	 */
	@Override
	public boolean isLoggingEnabled(LogLevel logLevel) {
		sFlowStep = sFlowCounter + 99;

		sFlowStep = sFlowStep % 128;

		switch (sFlowStep%2==0?8:14){
			case 8: {
				int ordinal = logLevel.ordinal();
				try {
					Object[] obj = (Object[]) null;
					int length = obj.length;
				} catch (Throwable e) {
					throw e;
				}
				switch (ordinal){

					case 0:{
						return false;
					}
					case 1: {
						return infoEnabled;
					}

					case 2:
						return warningEnabled;
					case 3: {
						return errorEnabled;
					}
				}
				break;
			}

			default:
				// Reports the static flag for each level; DEBUG reports false, matching log.
				switch (logLevel){

					case DEBUG:
						return false;
					case INFO:
						return infoEnabled;

					case WARNING:
						return warningEnabled;

					case ERROR:
						return errorEnabled;
				}
				break;
		}

		sFlowStep = sFlowCounter + 15;

		sFlowStep = sFlowStep % 128;

		switch (sFlowStep % 2==0?71:14){
			case 71:
				try {
					((NxpLogger) null).superHashCode();
				} catch (Throwable e) {
					throw e;
				}
				break;

			default:

				break;
		}

		return false;
	}

	/**
	 * 
	 * Initialize logger.
	 */
	public NxpLogger() {
		// Logger.getLogger returns the logger kept under this name, so instances share its
		// handlers and level; JUL's own level filtering applies after the flags checked here.
		this.logger = Logger.getLogger(NxpLogger.class.getName());
	}


	private static long decryptKey;

	// Decodes a hidden string constant.
	private static String decryptString(String str, int key) {
		char[] chs = (char[]) (str == null ? str : str.toCharArray());
		char[] buf;
		// An empty input returns at once, without taking the CharShuffler lock.
		if (chs.length == 0) return "";
		// CharShuffler's index and seq are static, so the lock serialises their use across calls.
		synchronized (CharShuffler.lock) {
			chs = CharShuffler.shuffle(decryptKey, chs, key);
			CharShuffler.index = 4;
			while (CharShuffler.index < chs.length) {
				CharShuffler.seq = CharShuffler.index - 4;
				// From the fifth character on, each is XORed with one of the first four, chosen by
				// index mod 4, and with its offset times decryptKey cut to a char; the first four
				// are then dropped.
				chs[CharShuffler.index] ^= chs[CharShuffler.index % 4] ^ (char) (CharShuffler.seq * decryptKey);
				CharShuffler.index++;
			}
			buf = new char[chs.length - 4];
			System.arraycopy(chs, 4, buf, 0, buf.length);
		}
		return new String(buf);
	}


	 static void initKey() {

		// Must run before decryptString is used; the static initializer calls it first.
		decryptKey = 8379617184927492596L;
	}


	public static void save() {
		sFlowCounter = sFlowStep + 81;

		sFlowCounter = sFlowCounter % 128;
	}

	@Override
	public void logAsciiValue(LogLevel logLevel, String tag, byte[] data) {
		sFlowStep = sFlowCounter + 35;

		sFlowStep = sFlowStep % 128;

		if(sFlowStep%2!=0) {
			;
		} else {
			try {
				Object[] obj = (Object[])null;
				int j = obj.length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void logBinaryValue(LogLevel logLevel, String tag, byte[] data) {
		sFlowStep = sFlowCounter + 87;

		sFlowStep = sFlowStep % 128;

	}
	@Override
	public void logHexValue(LogLevel logLevel, String tag, byte[] data) {
		sFlowStep = sFlowCounter + 121;

		sFlowStep = sFlowStep % 128;

	}

	private int superHashCode() {
		// Gives Object's identity hash, bypassing any override.
		return super.hashCode();
	}

}
