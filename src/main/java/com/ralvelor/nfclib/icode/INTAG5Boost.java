package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType5NdefSupport;

/**
 * This interface provides the different methods to exchange information with NTAG5 boost tags.
 *
 */
public interface INTAG5Boost extends IType5TagOperations,ICard,INdefOperations,IType5NdefSupport {


		/**
		 * <p>
		 * To Enable/Disable Privacy mode on Tag, the authentication needs to performed with Boost AES key.
		 * </p>
		 *
		 * @param flags : Flag Byte for command.
		  * @param authKey : 16 Bytes.
		 *
		 */
     public void enablePrivacy(byte flags, byte[] authKey);

	  /**
     * <p>
     * To Perform GetNXPSystemInfo Command. This command is general NXP specific command.
     * </p>
     *
     * @param flags : Flag Byte for command.
     *
     * @return byte array
     */
    public byte[] getNXPSystemInfo(byte flags);


     /**
     * <p>
     * To Perform select command. Upon receiving the SELECT command, the addressed VCD enters the selected state.
     * This means that this VCD shall process all commands not having the Select_flag set.
     * A VCD in the selected state will also process commands having the Select_flag set. 
     * In the selected state, the UID shall not be included in the request with the Select_flag set.
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] select(byte flags);

	   /**
     * <p>
     * Send challenge to the card 
     * </p>
     *
     * @param flags : Flag Byte for command.
      * @param peer : Is PCD or PICC.
     *
     * @return void
     */
    public void challenge(byte flags, byte peer);


	   /**
     * <p>
     * Authenticate the Application Master Key.
     * </p>
     * @param flags : Flag Byte for command.
     * @param authKey : 16 Bytes.
      * @param authKEyVer : 1 Byte.
     */
    public void authenticateMAM(byte flags,  IKeyData authKey, byte authKEyVer);

	  /**
     * <p>
     * Authenticate the TAM(Toggle Authentication Master) Key.
     * </p>
     * @param flags : Flag Byte for command.
     * @param authKey : 16 Bytes.
      * @param authKEyVer : 1 Byte.
     */
    public void authenticateTAM(byte flags,  IKeyData authKey, byte authKEyVer);

		
	  /**
     * <p>
     * Get Random Number from the card.
     * Note : Authentication is mandatory.
     * </p>
     *
     * @param flags Flag Byte for command.
     * @return byte array random number of 8 Bytes.
     */
    public byte[] getRandomNumber(byte flags);

    /**
     * <p>
     * To Perform StayQuiet command. Upon receiving the STAY QUIET command, the addressed VCD enters the Quiet state 
     * This means that this VCD shall not process,not even command having the Avdressed_flag set
     * </p>
     *
     * @param flags Flag Byte for command
     */
    public void stayQuiet(byte flags);

    /**
     * <p>
     * To Perform PickRandomUID command.
     * Upon receiving the Pick Random ID command, the VCD selects either itself or a random number of VCDs which are in
     * the same field. The time needed to resolve the PCD's request depends on the actual number of tags present in
     * the read field. If single address mode is used, the UID of the selected VCD is returned as response.
     * </p>
     *
     * @param flags Flag Byte for command
     */
    public void pickRandomUID(byte flags);

    /**
     * <p>
     * To Perform Destroy command.
     * Upon reception of the Destroy command, the VCD disables permanently its functionality. 
     * In Security status "i-selected", the addressing mechanism will be ignored.
     * </p>
     *
     * @param flags Flag Byte for command
     * @param password Destroy Password
     */
    public void destroy(byte flags, byte[] password);

    /**
     * <p>
     * To Perform Destroy command.
     * Upon reception of the Destroy command, the VCD disables permanently its functionality.
     * In Security status "i-selected", the addressing mechanism will be ignored.
     * </p>
     */
    public void clear();

    /**
     * <p>
     * To Perform ReadConfiguration command.
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array (Configuration Block )
     */
    public byte[] readConfiguration(byte flags, byte blockNumber, byte size);

	
	 /**
     * <p>
     * Write Configuration (Caution : Not to Configure joker byte for NTAB
     * </p>
     *
     * @param flags : Flag Byte for command.
      * @param data : 16 Byte.
      * @param blockNumber: 0x00
     */
  public void writeConfiguration(byte flags, byte blockNumber, byte[] data);

    /**
     * <p>
     * To Perform ReadSignature command.
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] readSignature(byte flags);

    /**
     * <p>
     * To Perform GetSystemInfoExtended command.
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] getSystemInfoExtended(byte flags, byte[] data);

    /**
     * <p>
     * To Perform fastReadInventory command
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] fastReadInventory(byte flags, byte afi, byte maskLength, byte maskvalue, byte[] mask, byte membank, byte blockCount);

    /**
     * <p>
     * To Perform ReadInventory command
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] readInventory(byte flags, byte afi, byte maskLength, byte maskvalue, byte[] mask, byte memBank, byte blockCount);

    /**
     * <p>
     * To Perform ResetToReady command
     * </p>
     *
     * @param flags Flag Byte for command
     * @return byte array
     */
    public byte[] resetToReady(byte flags);

    /**
     * <p>
     * To Perform I2CWrite command
     * </p>
     *
     * @param flags Flag Byte for command
     * @param deviceAddres Device address of I2C device
     * @param controlByte Control byte
	 * @param data write data
     */
    public void writeI2C(byte flags, byte deviceAddres, byte controlByte, byte[] data);

    /**
     * <p>
     * To Perform I2CRead command
     * </p>
     *
     * @param flags Flag Byte for command
     * @param deviceAddres Read deviceAdress
     * @param controlByte control Byte
     * @return byte array
     */
    public byte[] readI2C(byte flags, byte deviceAddres, byte controlByte);
	
	 /**
     * <p>
     * To Perform readSRAM command
     * </p>
     *
     * @param flags Flag Byte for command
     * @param blockAddress 0x0000 - 0x7FFF
     * @param size number of bytes to read
     * @return byte array
     */
    public byte[] readSRAM(byte flags, byte blockAddress, byte size);
	
	 /**
     * <p>
     * To Perform WriteSRAM command
     * </p>
     *
     * @param flags Flag Byte for command
     * @param blockAddress 0x0000 - 0x7FFF
     * @param size number of bytes to be transferred
     * @param data Array of data bytes of up to 255 bytes in length
     * @return byte array
     */
    public byte[] writeSRAM(byte flags, byte blockAddress, byte size, byte[] data);

    /**
     * <p>
     * To perform ParamterRequest command
     * </p>
     *
     * @param flags Flag Byte for command
     */

    public byte[] parameterRequest(byte flags);

    /**
     * <p>
     * To perform ParameterSelect command
     * </p>
     *
     * @param flags Flag Byte for command
     * @param paramData from ParameterRequest window of this command
    **/
    public void parameterSelect(byte flags, byte[] paramData);


    /**
     * <p>
     * To Perform 64-bitpasswordprotection command
     * </p>
     *
     * @param flags Flag Byte for command
     */
    public void enable64BitPasswordProtection(byte flags);
	
	
     /**
     * <p>
     * To Perform 64-bit Read Buffer  command
     * </p>
     *
     * @param flags Flag Byte for command
     */
	public byte[] readBuffer(byte flags, IKeyData key);

    public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] blockCount);

    public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte blockCount);

    public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] blockCount);

    public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte blockCount);

    public IReader getReader();

    public byte[] getSystemInfo(byte flags);

    public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask);

    public byte[] inventory(byte flags, byte maskLength, byte[] mask);

    public boolean isExtendedCommandsSupportEnabled(byte flags);

    public boolean isExtendedCommandsSupportEnabledRegister(byte flags);

    public boolean isLockBlockCommandSupportEnabled(byte flags);

    public boolean isLockBlockCommandSupportEnabledRegister(byte flags);

    public void lockAFI(byte flags);

    public void lockBlock(byte flags, byte blockNumber);

    public void lockBlockExtended(byte flags, byte[] blockNumber);

    public void lockDSFID(byte flags);

    public void lockEAS(byte flags);

    public void lockPageProtectionCondition(byte flags, byte pageAddress);

    public void lockPassword(byte flags, byte passwordId);

    public byte readAFI(byte flags);

    public byte readDSFID(byte flags);

    public byte[] readEASId(byte flags);

    public byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte blockCount);

    public byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] blockCount);

    public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount);

    @Override
    public byte[] readSingleBlock(byte flags, byte blockNumber);

    public byte[] readSingleBlockExtended(byte flags, byte[] blockNumber);

    public void resetEAS(byte flags);

    public void setEAS(byte flags);

    public byte[] setEASAlarm(byte flags, byte option, byte[] data);

    public void setPassword(byte flags, byte passwordId, byte[] password);

    public void setPasswordProtectEASAFI(byte flags);

    public void writeAFI(byte flags, byte afi);

    public void writeDSFID(byte flags, byte dsfid);

    public void writeEASId(byte flags, byte[] easId);

    public void writePassword(byte flags, byte passwordId, byte[] password);

    @Override
    public void writeSingleBlock(byte flags, byte blockNumber, byte[] data);

    public void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data);

}
