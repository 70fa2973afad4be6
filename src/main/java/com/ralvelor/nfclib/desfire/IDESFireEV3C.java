package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * This interface represents an EV3C type card compatible with DESFire APIs
 */
public interface IDESFireEV3C extends IDESFireEV3 {

	/**
	 * Fetches the details of a file as a subclass of DESFireFile.EV3CFileSettings object.
	 * This object can then be used for getting detailed file information.
	 * 
	 * @param fileNo File number for which file settings should be returned
	 * @return EV3CFileSettings object
	 */
   public DESFireEV3CFile.EV3CFileSettings getDESFireEV3CFileSettings(int fileNo);

   /**
    * Creates a file using DESFire EV3C type file settings.
    * 
    * @param fileNo File number to be assigned to the file
    * @param fileSettings object that should be used for file creation. An object
    * of type or subtype of DESFireEV3CFile.EV3CFileSettings should be passed
    */
   public void createFile(int fileNo,	 DESFireEV3CFile.EV3CFileSettings fileSettings);
   
   /**
    * Creates a file using DESFire EV3C type file settings
    * 
    * @param fileNo File number to be assigned to the file. Must be unique for the application
    * where file is being created
    * @param isoFileId ISO file id to be assigned
    * @param fileSettings object that should be used for file creation. An object
    * of type or subtype of DESFireEV3CFile.EV3CFileSettings should be passed
    */
   public void createFile(int fileNo,	byte[] isoFileId, DESFireEV3CFile.EV3CFileSettings fileSettings);
   
   /**
    * Creates a MIFARE Classic mapping for a file
    * 
    * @param fileNo File number for which the mapping is being created.
    * @param settings EV3CMFCMappingFileSettings object passed for configuring the required mapping file settings
    * @param constraint MFC mapping/restriction constraint to be applied.
    * @param diversificationInputKeyA to derive MIFARE KeyA diversification from DESFire AES Key.
    * @param diversificationInputKeyB to derive MIFARE KeyB diversification from DESFire AES Key.
    * 
    */
   public void createMFCMapping(int fileNo, EV3CMFCMappingFileSettings settings,EV3CMFCMappingBlockSettings[] constraint, byte[] diversificationInputKeyA, byte[] diversificationInputKeyB);
   
   /**
    * Restricts the MIFARE Classic mapping to the configured blocks 
    *
    * @param constraint as an array of EV3CMFCMappingBlockSettings objects
    * @param diversificationInputKeyA to derive MIFARE KeyA diversification from DESFire AES Key.
    * @param diversificationInputKeyB to derive MIFARE KeyB diversification from DESFire AES Key.
    * 
    */
   public void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] constraint, byte[] diversificationInputKeyA, byte[] diversificationInputKeyB);
   
   /**
    * Restricts the updated MIFARE Classic memory cell to either value block or data block.
    *
    * @param constraint as an array of EV3CMFCValuePairConfiguration objects
    * @param diversificationInputKeyA to derive MIFARE KeyA diversification from DESFire AES Key.
    * @param diversificationInputKeyB to derive MIFARE KeyB diversification from DESFire AES Key.
    * 
    */
   public void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] constraint, byte[] diversificationInputKeyA, byte[] diversificationInputKeyB);
   
   /**
    * Constructs the MIFARE MFC License.
    *
    * @param restrictions as an array of EV3CMFCMappingBlockSettings objects
    * 
    */
   public byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] restrictions);
   
   /**
    * Computes the MIFARE MFC License MAC Signature
    *
    * @param licenseData license data
    * @param cardUid UID of the card interacting with
    * @param cardSystemKey system key
    */
   public byte[]	computeMFCLicenseMAC(byte[] licenseData, byte[] cardUid, IKeyData cardSystemKey);
   
   /**
    * 
    * @param cmac license MAC
    * @param cardSystemKey system key to be enabled for signature verification
    */
   public void enableMFCLicenseMACKey(byte[] cmac, byte[] cardSystemKey);
   
   /**
    * Returns the MIFARE Classic state of the card.
    */
   public EV3CMFCState getMifareClassicCardState();



   /** Fetches the file counters of the given file.
    * 
    * @param fileNo File number for which the counters should be returned
    */
   @Override
   public byte[] getFileCounters(int fileNo);

   /**
    * Restore Command copies the file content specified by a source file number and
    * destination file number
    * @param sourceFileNo source file number
    * @param destinationFileNo destination file number
    * 
    */
   
   public void restoreTransfer(int sourceFileNo, int destinationFileNo, boolean disconectCmd, boolean releaseCmd);
   
   /**
    * Changes the card state to Killed state.
    */
   public void changeToMFCStateKilled();
}
