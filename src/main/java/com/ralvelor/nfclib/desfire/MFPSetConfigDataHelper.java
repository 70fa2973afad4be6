package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.tables.SyncState;

import java.io.UnsupportedEncodingException;

public final class MFPSetConfigDataHelper {

	private static final byte OPTION_0 = 0x00;
	static final byte OPTION_1 = 0x01;
	static final byte OPTION_2 = 0x02;
	static final byte OPTION_3 = 0x03;
	private static final byte OPTION_4 = 0x04;
	private static final byte OPTION_5 = 0x05;
	static final byte OPTION_6 = 0x06;
	private static final byte OPTION_7 = 0x07;
	private static final byte OPTION_8 = 0x08;
	private static final byte OPTION_9 = 0x09;
	private static final byte OPTION_10 = 0x0A;
	private static final byte OPTION_11 = 0x0B;
	private static char[] charTable = {};

	/* Builds the configuration data (option 8) for renaming one or two files.
	 */
	public static byte[] generateSetConfigDataForRenameFile(
			FileRenamingConfigurationStructure fileRenamingDTO) throws UnsupportedEncodingException {

		//perform validation of incoming DTO
		ParameterValidator.validateFileRenamingConfiguration(fileRenamingDTO);

		boolean renameSecondFile = false;
		byte optionByte = 0;

		if(fileRenamingDTO.getSecondFileNewNumber() != (byte) -1) {

			renameSecondFile = true;
		}

		// new file IDs are written as soon as one of them is given
		boolean mandatoryFileRenamingConfigToBeAddedToByteBuffer = ((fileRenamingDTO.getFirstFileNewID() == null
				&& fileRenamingDTO.getSecondFileNewID() == null) ? false : true );

		//whenever we add new ID,it increase the footprint also.
		int footPrint = 2;
		if(mandatoryFileRenamingConfigToBeAddedToByteBuffer) {
			optionByte |= (1<<0);
			footPrint += 2;
		}

		if(renameSecondFile) {
			
			optionByte |= (1<<1);
			footPrint += 2;
			// the second file also gets a new ID
			if(mandatoryFileRenamingConfigToBeAddedToByteBuffer) {
				footPrint += 2;
			}
		}

		// ------ debugging information -----------
		System.out.println(decodeString(false, new int[]{}, "").intern() + footPrint);

		byte[] subCommandBytes = new byte[footPrint + 2];

		subCommandBytes[0] = OPTION_8;
		subCommandBytes[1] = optionByte;
		subCommandBytes[2] = fileRenamingDTO.getFirstFileOldNumber();
		subCommandBytes[3] = fileRenamingDTO.getFirstFileNewNumber();
		// the new ID of the first file follows its old and new number
		int index=4;
		if(mandatoryFileRenamingConfigToBeAddedToByteBuffer) {

				System.arraycopy(CustomModules.getUtility().
					reverseBytes(fileRenamingDTO.getFirstFileNewID()), 0, subCommandBytes, index, 2);
				index+=2;

		}

		if(renameSecondFile) {

			subCommandBytes[index] = fileRenamingDTO.getSecondFileOldNumber();
			subCommandBytes[index+1] = fileRenamingDTO.getSecondFileNewNumber();

			if(mandatoryFileRenamingConfigToBeAddedToByteBuffer) {

				// the new ID of the second file takes the last 2 bytes
				System.arraycopy(CustomModules.getUtility().
						reverseBytes(fileRenamingDTO.getSecondFileNewID()), 0, subCommandBytes, 8, 2);
			}
		}

		return subCommandBytes;
	}


	/*
	 * Builds the configuration data (option 9) for a value file.
	 */
	public static byte[] generateSetConfigDataForValueFile(ValueFileConfigurationStructure configDTO) {

		ParameterValidator.validateSetValueConfigParams(configDTO);

		byte optionByteForValueFile = OPTION_0;
		byte valueFileNumber = (byte)configDTO.getFileNumber();
		boolean isFreeGetValueEnabled = configDTO.isSetFreeAccessToGetValueCommand();
		boolean enableLimitedCreditCommand = configDTO.isEnableLimitedCreditCommand();

		byte[] lowerLimit = CustomModules.getUtility().intToBytes(configDTO.getLowerLimit(), 4);
		byte[] upperLimit = CustomModules.getUtility().intToBytes(configDTO.getUpperLimit(), 4);
		byte[] value = CustomModules.getUtility().intToBytes(configDTO.getValue(), 4);

				
		if(isFreeGetValueEnabled) {
			
			if(enableLimitedCreditCommand) {
			
				optionByteForValueFile = 3;
			}
			
			else {
				// since free access to get value command is true but limited credit is not enabled, only perform get value 
				//command with free access and not limited credit command
				
				optionByteForValueFile = 2;
			}
			
		} else if(enableLimitedCreditCommand) {
			
			optionByteForValueFile = 1; 
		}


		byte configData[] = new byte[15];

		// option byte
		configData[0] = OPTION_9;
		//file number
		configData[1] = valueFileNumber;
		//file specific limits
		System.arraycopy(lowerLimit,0,configData,2,4);
		System.arraycopy(upperLimit,0,configData,6,4);
		System.arraycopy(value,0,configData,10,4);
		//the value file configuration option bit
		configData[configData.length-1] = optionByteForValueFile;

		return (configData);
	}

	/*
	 * This function is used for a command to enable/disable 
	 * several options such as random UID etc at the PICC level 
	 * which should be executed after a authentication.
	 */
	public static byte[] generatePICCConfiguration(boolean useRandomID, MFPCard.RandomIDType randomIDType) throws UnsupportedEncodingException {

		if(useRandomID && randomIDType == null) {
			throw new UsageException(decodeString(true, new int[]{}, "").intern());		
		}

		int optionByteRandomID = 0;
		if(useRandomID) {
			switch (randomIDType) {

			case ISOCompliantRandomID:
				optionByteRandomID = 2;
				break;

			case LegacyRandomID:
				optionByteRandomID = 34;
				break;

			default:
				// no changes to buffer
				break;
			}
		}

		return new byte[]{OPTION_0, (byte)optionByteRandomID};
		
	}

	/* Builds the secure messaging configuration data (option 4).
	 */
	public static byte[] generateSecureMessagingConfig(boolean enableTMC) {

		byte[] optionByteBufferTMC;
		switch (enableTMC? 1 : 0) {
		case 1:
			optionByteBufferTMC = new byte[]{OPTION_0, OPTION_4};
			break;
		default:
			optionByteBufferTMC = new byte[]{OPTION_0, OPTION_0};
			break;		
		}

		return CustomModules.getUtility().append(OPTION_4, optionByteBufferTMC);
	}


	/* Builds the failed authentication counter configuration data (option 10).
	 */
	public static byte[] generateFailedAuthenticationCounterConfig(boolean isBlock, int unsuccessfulAuthenticationAttempts ,int timeDurationBlock) {

		byte[] limitInBytes;
		byte[] durationInSeconds; 
		int optionByteCounterLimit;

		ParameterValidator.validateSetFailedAuthenticationParams(isBlock, unsuccessfulAuthenticationAttempts, timeDurationBlock);

		limitInBytes = CustomModules.getUtility().intToBytes(unsuccessfulAuthenticationAttempts, 2);
		durationInSeconds = CustomModules.getUtility().intToBytes(timeDurationBlock, 2);
		if(isBlock) {
			optionByteCounterLimit = 1;
		} else {
			optionByteCounterLimit = 0;
		}

		byte[] optionByteFailedAuthenticationLimit = new byte[6];
		optionByteFailedAuthenticationLimit[0] = OPTION_10;

		optionByteFailedAuthenticationLimit[1] = (byte)optionByteCounterLimit;

		System.arraycopy(limitInBytes, 0, optionByteFailedAuthenticationLimit,2,2);
		System.arraycopy(durationInSeconds, 0, optionByteFailedAuthenticationLimit,4,2);

		return optionByteFailedAuthenticationLimit;
	}

	public static byte[] generateHardwareConfigData(MFPCard.HardwareOption hardwareOption) {

		int optionByteHardwareOption; 
		
		switch (hardwareOption) {

		case StandardBackModulation:
			//Defines LLCP support and the specific back modulation mode 000
			optionByteHardwareOption = 0;
			break;
		case StrongBackModulation:
			//Defines LLCP support and the specific back modulation mode 001
			optionByteHardwareOption = 1;
			break;
		default:
			//Defines LLCP support and the specific back modulation mode 000
			optionByteHardwareOption = 0;
			break;

		}

		return (new byte[]{OPTION_11, (byte) optionByteHardwareOption});
		
	}

	/*
	 * Builds the capability data configuration (option 5).
	 */
	public static byte[] generateCapabilityDataConfig(boolean isLRPEncryptionTypeSupported, byte[] capabilityDataConfig) {

		byte[] capabilityDataConfigToBeWrittenToConfigBuffer;

		capabilityDataConfigToBeWrittenToConfigBuffer = new byte[11];
		// option byte
		capabilityDataConfigToBeWrittenToConfigBuffer[0] = OPTION_5;

		if(isLRPEncryptionTypeSupported) {
			//capability data byte value
			capabilityDataConfigToBeWrittenToConfigBuffer[5] = OPTION_2;
		}
		
		capabilityDataConfigToBeWrittenToConfigBuffer[capabilityDataConfigToBeWrittenToConfigBuffer.length-2] = capabilityDataConfig[0];
		capabilityDataConfigToBeWrittenToConfigBuffer[capabilityDataConfigToBeWrittenToConfigBuffer.length-1] = capabilityDataConfig[1];

		
		return capabilityDataConfigToBeWrittenToConfigBuffer;
	}

	/*
	 * Builds the tag tamper configuration data (option 7).
	 */
	public static byte[] generateTagTamperConfigData( boolean isEnabled, byte tagTamperConf) {

		int arrayFootPrint = 3;
		int optionByteTagTamper = 0;
		byte configTagTamper[] = new byte[arrayFootPrint];

		if(isEnabled) {
			
			optionByteTagTamper = 1;
		} 
		
		configTagTamper[0] = OPTION_7;
		configTagTamper[1] = (byte)optionByteTagTamper;
		configTagTamper[2] = tagTamperConf;
		
		return configTagTamper;
		
	}

	private static String decodeString(boolean reverse, int[] params, String bitString)
			throws UnsupportedEncodingException {
		/*
		 * params: offset, length, subtracted delta, rotation
		 */
		if (params.length == 0) return "";
		byte[] bits = (byte[]) (bitString != null ? bitString.getBytes("") : bitString);
		String result;
		synchronized (SyncState.lock) {
			int offset = params[0];
			int length = params[1];
			int delta = params[2];
			int rotation = params[3];

			char[] chars = charTable, buffer = new char[length];
			System.arraycopy(chars, offset, buffer, 0, length);
			chars = buffer;
			if (bits != null) {
				buffer = new char[length];
				char previous = 0x0;
				for (SyncState.counter = 0; SyncState.counter < length; SyncState.counter++) {
					if (bits[SyncState.counter] == 0x1) {
						buffer[SyncState.counter] = (char) (
								(chars[SyncState.counter] << 1) + 0x1 - previous);
					} else {
						buffer[SyncState.counter] = (char) (
								(chars[SyncState.counter] << 1) - previous);
					}
					previous = buffer[SyncState.counter];
				}
				chars = buffer;
			}
			if (rotation > 0) {
				buffer = new char[length];
				System.arraycopy(chars, 0, buffer, 0, length);
				System.arraycopy(buffer, 0, chars, (length - rotation), rotation);
				System.arraycopy(buffer, rotation, chars, 0, (length - rotation));
			}
			if (reverse) {
				buffer = new char[length];
				for (SyncState.counter = 0; SyncState.counter < length; SyncState.counter++) {
					buffer[SyncState.counter] = chars[(length - SyncState.counter) - 0x1];
				}
				chars = buffer;
			}
			if (delta > 0) {
				for (SyncState.counter = 0; SyncState.counter < length; SyncState.counter++) {
					chars[SyncState.counter] = (char) (
							chars[SyncState.counter] - params[2]);
				}
			}
			result = new String(chars);
		}
		return result;
	}
}
