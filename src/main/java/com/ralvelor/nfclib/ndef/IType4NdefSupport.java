/*
 * Declares a T4T check and a T4T format call that takes a storage size; formatting may throw
 * UnsupportedEncodingException.
 */
package com.ralvelor.nfclib.ndef;

import java.io.UnsupportedEncodingException;

public interface IType4NdefSupport {
	boolean isT4T();

	/* T4T specific methods */
	void formatT4T(int storageSize) throws UnsupportedEncodingException;
}
