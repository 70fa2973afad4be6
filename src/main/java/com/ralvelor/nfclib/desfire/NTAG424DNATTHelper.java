package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Helper class for reading data from NTAG424DNA TT files in chunks.
 *
 *
 */
class NTAG424DNATTHelper {

    private static final String TAG = NTAG424DNATTHelper.class.getSimpleName();

    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;

    NTAG424DNATTHelper(CustomModules mod) {

    }

    /**
     * To read A given number of bytes from a file starting from a particular offset
     *
     * @param fileNo - File number
     * @param valueLength - typically this should always be set to zero so that it indicates the size of the file
     * @param offset - 0 for the first bye and possible values are 0 to filesize - 1. Passing 0
     *               indicates the offset from beginning of file
     * @return the data read
     */
	public byte[] readDataHelper(int fileNo, int valueLength, int offset, NTAG424DNATTFileSettings fileSettings) {
        // Same two-command split as the other helper, taking NTAG424DNATTFileSettings. The session
        // state is sampled once, so both parts use the same limit.
        byte[] readData = null;
		boolean isAuthenticated =
				MFPSecureMessagingManager.getIns().isAuthenticated();
        int tmpMaxReadLen;

        // Authenticated example: valueLength 400 becomes 239 bytes, then 161 bytes read from 239
        // bytes after the offset. Length 0 also splits, and its second part reads to the file end.
        if (isAuthenticated && (valueLength > MAX_READ_LENGTH_WITH_AUTH || valueLength == 0)) {
            tmpMaxReadLen = MAX_READ_LENGTH_WITH_AUTH;
            for (int i = 0;  i < 2; i++) {
                if (i != 0) {
                    tmpMaxReadLen = (valueLength != 0) ? valueLength - MAX_READ_LENGTH_WITH_AUTH : 0;
                    offset += MAX_READ_LENGTH_WITH_AUTH;
                }
				// Each part is appended after the bytes already read, keeping file order in the
				// returned array.
				readData = CustomModules.getUtility().append(
						new byte[][]{readData,
								(byte[]) MIFAREPrimeCommandController.INS
										.executeCommand(
												new MFPReadDataCommand((byte) fileNo,
														offset,
														tmpMaxReadLen,
														fileSettings
												)
										)
						});
            }
        } else if (!isAuthenticated && (valueLength > MAX_READ_LENGTH_WITHOUT_AUTH || valueLength == 0)) {
            // Unauthenticated example: valueLength 300 becomes 247 bytes, then 53 from 247 bytes after the offset.
            // Length 0 reads the rest of the file in its second part.
            tmpMaxReadLen = MAX_READ_LENGTH_WITHOUT_AUTH;
            for (int i = 0;  i < 2; i++) {
                if (i != 0) {
                    tmpMaxReadLen = (valueLength != 0) ? valueLength - MAX_READ_LENGTH_WITHOUT_AUTH : 0;
                    offset += MAX_READ_LENGTH_WITHOUT_AUTH;
                }
				readData = CustomModules.getUtility().append(
						new byte[][]{readData,
								(byte[]) MIFAREPrimeCommandController.INS
										.executeCommand(
												new MFPReadDataCommand((byte) fileNo,
														offset,
														tmpMaxReadLen,
														fileSettings
												)
										)
						});
            }
        } else {
			// Reached for 1 to 239 bytes with a session, or 1 to 247 without. One command is sent
			// with the caller's offset unchanged.
			readData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
					new MFPReadDataCommand((byte) fileNo, offset, valueLength, fileSettings )
			);
        }
        return readData;
    }
	/**
	 * To read A given number of bytes from a file starting from a particular offset
	 * @param fileNo - File number
	 * @param valueLength -typically this should always be set to zero so that it indicates the size of the file
	 * @param offset-  0 for the first bye and possible values are 0 to filesize - 1. Passing 0 indicates the offset from beginning of file
	 * @param communicationMode - PLAIN/CMAC/ENCRYPTED
	 * @param read_key -read_key number access condition
	 * @param read_write_key -read_write_key number access condition
	 * @param keyVersion - key version
	 * @return the data read
	 */
	public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNo, int valueLength, int offset, MFPCard.CommunicationMode communicationMode,
															byte read_key, byte read_write_key, int keyVersion) {
		// Variant of readDataHelper driven by explicit communication mode and access-right key
		// numbers. The chunk sizes and split rules are identical.
		byte[] readData = null;
		boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
		int tmpMaxReadLen;

		if (isAuthenticated && (valueLength > MAX_READ_LENGTH_WITH_AUTH || valueLength == 0)) {
			tmpMaxReadLen = MAX_READ_LENGTH_WITH_AUTH;
			for (int i = 0;  i < 2; i++) {
				if (i != 0) {
					tmpMaxReadLen = (valueLength != 0) ? valueLength - MAX_READ_LENGTH_WITH_AUTH : 0;
					offset += MAX_READ_LENGTH_WITH_AUTH;
				}
				readData = CustomModules.getUtility().append(
						new byte[][]{readData,
								(byte[]) MIFAREPrimeCommandController.INS
										.executeCommand(
												new MFPReadDataCommand(
														(byte) fileNo,
														offset,
														tmpMaxReadLen,
														communicationMode,
														read_key,
														read_write_key,
														keyVersion
												)
										)
						});
			}
		} else if (!isAuthenticated && (valueLength > MAX_READ_LENGTH_WITHOUT_AUTH || valueLength == 0)) {
			tmpMaxReadLen = MAX_READ_LENGTH_WITHOUT_AUTH;
			for (int i = 0;  i < 2; i++) {
				if (i != 0) {
					tmpMaxReadLen = (valueLength != 0) ? valueLength - MAX_READ_LENGTH_WITHOUT_AUTH : 0;
					offset += MAX_READ_LENGTH_WITHOUT_AUTH;
				}
				readData = CustomModules.getUtility().append(
						new byte[][]{readData,
								(byte[]) MIFAREPrimeCommandController.INS
										.executeCommand(
												new MFPReadDataCommand(
														(byte) fileNo,
														offset,
														tmpMaxReadLen,
														communicationMode,
														read_key,
														read_write_key,
														keyVersion
												)
										)
						});
			}
		} else {
			readData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
					new MFPReadDataCommand(
							(byte) fileNo,
							offset,
							valueLength,
							communicationMode,
							read_key,
							read_write_key,
							keyVersion
					)
			);
		}
		return readData;
	}

}
