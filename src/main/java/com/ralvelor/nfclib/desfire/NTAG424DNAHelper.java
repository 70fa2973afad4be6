package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Reads a file with at most two ReadData commands when one command cannot carry the requested
 * length. An authenticated session allows 239 bytes per command, and no session allows 247.
 */
class NTAG424DNAHelper {
private static final String TAG = NTAG424DNAHelper.class.getSimpleName();

    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;

    NTAG424DNAHelper(CustomModules mod) {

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
	public byte[] readDataHelper(int fileNo, int valueLength, int offset, MFPDESFireFile.FileSettings fileSettings) {
        // The session state is read once here, so both commands of a split read use the chunk size
        // chosen at call time.
        byte[] readData = null;
		boolean isAuthenticated =
				MFPSecureMessagingManager.getIns().isAuthenticated();
        int tmpMaxReadLen;

        // With a session, a length of 0 or above 239 splits the read. Example: valueLength 300
        // gives a 239-byte read, then a 61-byte read starting 239 bytes after the offset.
        if (isAuthenticated && (valueLength > MAX_READ_LENGTH_WITH_AUTH || valueLength == 0)) {
            tmpMaxReadLen = MAX_READ_LENGTH_WITH_AUTH;
            for (int i = 0;  i < 2; i++) {
                if (i != 0) {
                    // For a nonzero length the second part is the rest after the first 239 bytes;
                    // for length 0 it reads the rest of the file (length 0).
                    tmpMaxReadLen = (valueLength != 0) ? valueLength - MAX_READ_LENGTH_WITH_AUTH : 0;
                    offset += MAX_READ_LENGTH_WITH_AUTH;
                }
				// Responses are appended in command order, so the first chunk's bytes come first
				// in the result.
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
			// Lengths from 1 up to the limit for the current session state are sent as a single
			// command using the caller's offset.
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
		// Splits exactly like readDataHelper, but builds each command from an explicit
		// communication mode and key numbers instead of a FileSettings object.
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
