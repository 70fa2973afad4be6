package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType5NdefSupport;

/**
 * This interface provides the different methods to exchange information with NTAG5 Switch tags.
 * 
 *
 */
public interface INTAG5Switch extends IType5TagOperations,ICard,INdefOperations,IType5NdefSupport {

	
	
	/**
	 * <p>
	 * To Get Host Interface configurations and know which is active
	 * interface SWP / I2C / Both
	 * </p>
	 * 
	 * @param flags Flag Byte for command.
	 *              
	 * @return   HostConf Object 
	 */
   public NTAG5Constants.HostConf getHostIfConfiguration(byte flags);
	
	
	/**
	 * <p>
	 * To set Host Interface Configuartion to be one of the input mode explained
	 * in HostConf enum
	 * </p>
	 * 
	 * @param flags Flag Byte for command.
	 *              
	 * @param hostConf : SWP00, SWP01, I2C00, I2C01
	 */
   public void setHostIfConfiguration(byte flags,NTAG5Constants.HostConf hostConf);
	/**
	 * <p>
	 * To Perform GetNXPSystemInfo Command. This command is general NXP specific command.
	 * </p>
     * 
	 * @param flags Flag Byte for command.
	 * 
	 * @return byte array
	 */
	public byte[] getNXPSystemInfo(byte flags);
		
	
	/*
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
	 * To Perform EnablePrivacy command.
	 * </p>
     * 
	 * @param flags Flag Byte for command
	 * @param password Enable privacy Password
	 */
	public void enablePrivacy(byte flags, byte[] password);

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
	 * To Perform WriteConfiguration command.
	 * Caution : While using this command (write), note that TAM Configuration(15 bytes ) of configuration memory can't be written.
	 * </p>
	 * 
	 * @param flags Flag Byte for command
	 * @param data Configuration Block
	 * 
	 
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
	public byte[] getSystemInfoExtended(byte flags,byte[] data);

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
	 * To Perform 64-bitpasswordprotection command
	 * </p>
	 * 
	 * @param flags Flag Byte for command
	 */
	public void enable64BitPasswordProtection(byte flags);

	public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] blockCount);

	public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte blockCount);

	public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] blockCount);

	public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte blockCount);

	public byte[] getRandomNumber(byte flags);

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

	public void lockDSFID(byte flags);

	public void lockEAS(byte flags);

	public void lockPageProtectionCondition(byte flags, byte pageAddress);

	public void lockPassword(byte flags, byte passwordId);

	public byte readAFI(byte flags);

	public byte readDSFID(byte flags);

	public byte[] readEASId(byte flags);

	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount);

	@Override
	public byte[] readSingleBlock(byte flags, byte blockNumber);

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

}
