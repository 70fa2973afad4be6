package com.ralvelor.nfclib.icode;

/**
 * This interface provides the different methods to exchange information with SL2S2602/SL2S2502 tags. 
 *
 */
public interface IType5TagOperations {

	
	/**
	 * <p>
	 * To Read single block from the tag.
	 * </p>
	 * 
	 * @param flags Flag byte for command.
	 * @param blockNumber Block number to read.
	 * @return block data
	 */
	public byte[] readSingleBlock(byte flags, byte blockNumber);
	
	/**
	 * <p>
	 * To Write single block to the tag.
	 * </p>
	 *
	 * @param flags  Flag byte for command..
	 * @param blockNumber Block number to which to Write.
	 * @param data data to be written.
	 */
	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data);	
	
	public int getNumBlocks();
	
	public int getBlocksize();
	
	public int getTotalMemory();
	
}
