/*
 * Turns a raw file-settings byte array into an NTag413DNAFileSettings object. create() reads the
 * fixed 7-byte header first: file type, SDM flag and communication mode from byte 1, access-right
 * nibbles from bytes 2 and 3, and a 3-byte file size. When SDM is enabled and more bytes follow,
 * it reads the SDM option byte and the SDM access rights. It then reads a run of 3-byte offsets,
 * and which offsets are present depends on those flags. The private populate methods store each
 * decoded value into the settings object that create() returns.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class NTag413DNAFileSettingHelper {
	
	private final byte[] mSettingData;

	NTag413DNAFileSettingHelper(byte[] fileSettingData) {
		this.mSettingData = fileSettingData;
	}

	NTag413DNAFileSettings create() {
		// Seven bytes is the smallest input that holds the type, option, both access bytes and the
		// size; null or shorter input yields null instead of a partial object.
		if (mSettingData == null || mSettingData.length < 7){
			
			return null;
		}
		else {
			// Only type byte 0x00 is recognised, and any other value is stored as UNKNOWN.
			INTag413DNA.FileType fileType = (mSettingData[0] == 0x00 ) ? INTag413DNA.FileType.StandardData : INTag413DNA.FileType.UNKNOWN;
			
			// get the SdmEnabled configuration information
			boolean sdmEnabled = ((byte)(mSettingData[1] & 0x40) == 0x40);
			
			// get the CommMode configuration information
			INTag413DNA.CommunicationMode commMode = populateCommunicationMode();
			// build the settings from the access rights nibbles
			NTag413DNAFileSettings tagFileSetting = NTag413DNAFileSettings.getInstance(
					sdmEnabled,
					(byte)((mSettingData[3] & 0xF0) >> 4),
					(byte)(mSettingData[3] & 0x0F),
					(byte)((mSettingData[2] & 0xF0) >> 4),
					(byte)(mSettingData[2] & 0x0F),
					commMode);
			
			// get the File Size
			final byte[] fileSize = Arrays.copyOfRange(mSettingData, 4, 7);
			tagFileSetting.setFileSize(CustomModules.getUtility().bytesToInt(fileSize));
			
			tagFileSetting.setFileType(fileType);
			
			// check whether the sdm is enabled or not, if it is disabled then we have
			// fetched all the configuration, if it is enabled then we have to populate a lot more configuration
			if (mSettingData.length > 7 && sdmEnabled) {
				// SDM is enabled populate the SDMOption
				populateSDMOption(mSettingData[7], tagFileSetting);
				
				// get the SDM AccessRights
				byte[] sdmAccessRights = Arrays.copyOfRange(mSettingData, 8, 10);
				populateSDMAccessRights(sdmAccessRights, tagFileSetting);
				
				// The offsets are packed with no gaps: they start at index 10, and each offset
				// that is present moves the index on by 3. Example: with VCUID mirroring, the
				// counter and file read key 0x2, the UID is at 10–12, the counter at 13–15, the
				// MAC input at 16–18 and the MAC at 19–21.
				int sdmConfiguredIndex = 10;
				// These checks read back flags that populateSDMOption and populateSDMAccessRights
				// set just above, so those calls must run first.
				if (tagFileSetting.isEnableVCUIDMirroring() && tagFileSetting.isPICCDataMirroringEnable()) {
					final byte[] uidOffset = Arrays.copyOfRange(mSettingData, 10, ( 10 + 3 ));
					sdmConfiguredIndex = 13; // 10 + 3
					populateUIDOffset(uidOffset, tagFileSetting);
				} 
				
				if (tagFileSetting.isEnableReadNfcCounter() && tagFileSetting.isPICCDataMirroringEnable()) {
					final byte[] nfcCtrOffset = Arrays.copyOfRange(mSettingData, sdmConfiguredIndex , 
							(sdmConfiguredIndex + 3));
					sdmConfiguredIndex += 3;
					populateNfcCounterOffset(nfcCtrOffset, tagFileSetting);
				}
				
				// A file read key of 0x0F means no MAC offsets follow; any other key reads the MAC
				// input offset and then the MAC offset.
				if (tagFileSetting.getEnableSDMFileReadWithKey() != 0x0F) {
					final byte[] macInputOffset = Arrays.copyOfRange(mSettingData, sdmConfiguredIndex, (sdmConfiguredIndex + 3));
					sdmConfiguredIndex += 3;
					populateMacInputOffset(macInputOffset, tagFileSetting);
					
					final byte[] macOffset = Arrays.copyOfRange(mSettingData, sdmConfiguredIndex, (sdmConfiguredIndex + 3));
					populateMacOffset(macOffset, tagFileSetting);
				}
			
			}
			
			return tagFileSetting;
		}
	}
	
    private INTag413DNA.CommunicationMode populateCommunicationMode() {
		INTag413DNA.CommunicationMode commMode;
        // Only the low nibble of byte 1 is used; 0x02 and any other unlisted value fall back to
        // Plain.
        switch ((byte)(mSettingData[1] & 0x0F)) {
            case 0x00:
                commMode = INTag413DNA.CommunicationMode.Plain;
                break;

            case 0x01:
                commMode = INTag413DNA.CommunicationMode.MACed;
                break;

            case 0x03:
                commMode = INTag413DNA.CommunicationMode.FULL;
                break;

            default:
                commMode = INTag413DNA.CommunicationMode.Plain;
        }
		return commMode;
	}

	private void populateMacOffset(byte[] macOffset,	NTag413DNAFileSettings tagFileSetting) {
		tagFileSetting
				.setMacOffset(CustomModules.getUtility().bytesToInt(macOffset));
	}

	private void populateMacInputOffset(byte[] macInputOffset,
			NTag413DNAFileSettings tagFileSetting) {
		tagFileSetting
		.setMacInputOffset(CustomModules.getUtility().bytesToInt(macInputOffset));
	}

	private void populateNfcCounterOffset(byte[] nfcCtrOffset,
			NTag413DNAFileSettings tagFileSetting) {
		tagFileSetting
		.setNfcCtrOffset(CustomModules.getUtility().bytesToInt(nfcCtrOffset));
	}

	private void populateUIDOffset(byte[] uidOffset,
			NTag413DNAFileSettings tagFileSetting) {
		tagFileSetting
		.setUIDOffset(CustomModules.getUtility().bytesToInt(uidOffset));
	}

	private void populateSDMAccessRights(byte[] accessRights,
			NTag413DNAFileSettings tagFileSetting) {
		
		// An upper nibble of 0xE in the second SDM access byte turns PICC data mirroring on.
		final boolean piccDataMirror = ((byte)(accessRights[1] & 0xF0) == (byte) 0xE0);
		final byte fileReadKey = (byte)(accessRights[1] & 0x0F);
		final byte counterReadKey = (byte)(accessRights[0] &0x0F);
		
		tagFileSetting.enablePICCDataMirroring(piccDataMirror);
		tagFileSetting.enableSDMCounterReadWithKey(counterReadKey);
		tagFileSetting.enableSDMFileReadWithKey(fileReadKey);
	}

	private void populateSDMOption(byte option,
			NTag413DNAFileSettings tagFileSetting) {
		
		// Bit 7 of the option byte controls VCUID mirroring and bit 6 controls reading the NFC
		// counter.
		tagFileSetting.enableVCUIDMirroring((option & 0x80) == 0x80);
		tagFileSetting.enableReadNfcCounter((option & 0x40) == 0x40);
	}

}
