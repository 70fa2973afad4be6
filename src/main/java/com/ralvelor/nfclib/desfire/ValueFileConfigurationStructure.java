package com.ralvelor.nfclib.desfire;

/**
 * This class represents the Value File Configuration structure. </br>
 * It also provides easy access and reference to the contained components/fields/data.
 *
 *
 */
public final class ValueFileConfigurationStructure {
	/**
	 * Representation of the unique file id of the file in the application that contains this file
	 */
	private final int fileNumber;

	/**
	 * Representation of the lower limit value of the file
	 */
	private final int lowerLimit;

	/**
	 * Representation of the upper limit value of the file
	 */
	private final int upperLimit;

	/**
	 * Representation of the value of the file
	 */
	private final int value;

	/**
	 * Determines whether or not getValue command requires authentication.
	 */
	private final boolean setFreeAccessToGetValueCommand;

	/**
	 * Determines whether or not limited credit command is enabled.
	 */
	private final boolean enableLimitedCreditCommand;
	
	/**
	 * Constructor
	 * 
	 * @param fileNumber
	 * 			The unique file identifier of the file
	 * @param lowerLimit
	 * 			Minimum allowed value for the file
	 * @param upperLimit
	 * 			Maximum allowed value of the file
	 * @param value
	 * 			Initial value of the file
	 * @param setFreeAccessToGetValueCommand
	 * 			If set then authentication is not required for calling getValue()
	 * @param enableLimitedCreditCommand
	 * 			If set then limited credit can be issued
	 */
	private ValueFileConfigurationStructure(int fileNumber, int lowerLimit, int upperLimit, int value, boolean setFreeAccessToGetValueCommand, boolean enableLimitedCreditCommand)
	{
		// Values are stored as given, with no range check or lowerLimit <= value <= upperLimit
		// ordering check. All fields are final, so an instance never changes after construction.
		this.fileNumber = fileNumber;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.value = value;
		// The flags only record the choice; nothing in this class acts on them.
		this.setFreeAccessToGetValueCommand = setFreeAccessToGetValueCommand;
		this.enableLimitedCreditCommand =  enableLimitedCreditCommand;
	}

	/**
	 * Returns the file number.
	 *
	 * @return a file number.
	 */
	public final int getFileNumber() {
		return this.fileNumber;
	}

	/**
	 * Returns the lowerLimit.
	 *
	 * @return a lowerLimit.
	 *
	 */
	public final int getLowerLimit() {
		return this.lowerLimit;
	}

	/**
	 * Returns the upperLimit.
	 *
	 * @return a upperLimit.
	 *
	 */
	public final int getUpperLimit() {
		return this.upperLimit;
	}

	/**
	 * Returns the value.
	 *
	 * @return a value.
	 *
	 */
	public final int getValue() {
		return this.value;
	}

	/**
	 * Returns Free Get Value property.
	 *
	 * @return getValue.
	 *
	 */
	public final boolean isSetFreeAccessToGetValueCommand() {
		return this.setFreeAccessToGetValueCommand;
	}

	/**
	 * Returns limited credit property.
	 *
	 * @return limitedCredit.
	 *
	 */
	public final boolean isEnableLimitedCreditCommand() {
		return this.enableLimitedCreditCommand;
	}

	/**
	 * No byte[] representation is generated for this object.
	 *
	 * @return always <code>null</code>
	 */
	public final byte[] generateByteArrayRepresentation() {
        return null;
    }

    /**
     * Constructs an encapsulation for the File Configuration Data
     *
     * @param fileID
     *          Unique identification number of the file
     * @param lowerLimit
     *          Lower Limit for Value File
     * @param upperLimit
     *          Upper limit for Value File
     * @param value
     *          Current value of Value File
     * @param getValue
     *          Enable FreeGetValue Command      
     * @param limitedCredit
     *          Enable Limited Credit Command                                      
     * 
     */
    public static ValueFileConfigurationStructure getInstance(int fileID, int lowerLimit, int upperLimit, int value, boolean getValue, boolean limitedCredit)
    {
        // The only way to build an instance, since the constructor is private. getValue becomes
        // setFreeAccessToGetValueCommand and limitedCredit becomes enableLimitedCreditCommand, in
        // that argument order. Swapping the two booleans compiles silently, so callers must keep
        // the order.
        return new ValueFileConfigurationStructure(fileID, lowerLimit, upperLimit, value, getValue, limitedCredit);
    	
    }
        

}
