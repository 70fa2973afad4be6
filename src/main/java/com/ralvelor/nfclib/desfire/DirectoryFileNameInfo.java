package com.ralvelor.nfclib.desfire;

/**
 *
 * Provides DF information.
 *
 */

public class DirectoryFileNameInfo {
	private final int mAID;
	private final int mFID;
	private final byte[] mName;

	public DirectoryFileNameInfo(int aid, int fid,  byte[] name) {
		mAID = aid;
		mFID = fid;
		mName = name;
	}

	/**
	 * Get AID in integer.
	 */
	public final int getAID() {
		return mAID;
	}

	/**
	 * Get file id in integer.
	 */
	public final int getFID() {
		return mFID;
	}

	/**
	 * Get DF name as String.
	 */
	public final String getDFNameAsString() {
		return new String(mName);
	}
	
	/**
	 * Get DF name as ByteArray.
	 */
	public final byte[] getDFNameAsByteArray() {
		return mName;
	}


}
