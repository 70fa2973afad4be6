/*
 * Holds lookup tables that turn enum constants of INTAG223DNAStatusDetect into small case numbers.
 * Each array is sized by its enum's values().length and indexed by ordinal(); a listed constant
 * gets 1, 2, 3 or 4 in the order written, and any other slot stays 0. All tables are filled once
 * in the static initializer when the class is first used. Code that switches on these enums can
 * then branch on plain ints.
 */
package com.ralvelor.nfclib.ntag;

final class NTAG223DNAStatusDetectSwitchMap
{

	/**
	 * For CTTCurrentTrimValue, Value1nA maps to 1 and Value31nA to 2.
	 */
	static final int $SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$CTTCurrentTrimValue[];
	/**
	 * For InvalidTTMeasurementIndicator, TAMPERED maps to 1 and INVALID to 2.
	 */
	static final int invalidTTSwitchMap[];
	/**
	 * For InternalCapacitorValue, ZEROpF through THREEpF map to 1 to 4.
	 */
	static final int $SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue[];
	
	static
	{
		$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue = new int[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InternalCapacitorValue.values().length];
		
		
		// Each entry has its own try, so if one constant is missing from the enum at run time, its
		// NoSuchFieldError is swallowed, that slot keeps 0, and the other entries and class
		// loading still go ahead.
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InternalCapacitorValue.ZEROpF.ordinal()] = 1;
		}
		catch(NoSuchFieldError _ex) { }
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InternalCapacitorValue.ONEpF.ordinal()] = 2;
		}
		catch(NoSuchFieldError _ex) { }
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InternalCapacitorValue.TWOpF.ordinal()] = 3;
		}
		catch(NoSuchFieldError _ex) { }
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$InternalCapacitorValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InternalCapacitorValue.THREEpF.ordinal()] = 4;
		}
		catch(NoSuchFieldError _ex) { }
		
		
		// An ordinal that does not appear here, such as one for a constant added to the enum
		// later, reads as 0 and so matches no numbered case.
		invalidTTSwitchMap = new int[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InvalidTTMeasurementIndicator.values().length];
		
		try
		{
			invalidTTSwitchMap[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InvalidTTMeasurementIndicator.TAMPERED.ordinal()] = 1;
		}
		catch(NoSuchFieldError _ex) { }
		try
		{
			invalidTTSwitchMap[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.InvalidTTMeasurementIndicator.INVALID.ordinal()] = 2;
		}
		catch(NoSuchFieldError _ex) { }
		
		// Entries are indexed by ordinal, not declared order, so reordering the enum does not
		// change which number a constant gets.
		$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$CTTCurrentTrimValue =  new int[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.CTTCurrentTrimValue.values().length];
		
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$CTTCurrentTrimValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.CTTCurrentTrimValue.Value1nA.ordinal()] = 1;
		}
		catch(NoSuchFieldError _ex) { }
		try
		{
			$SwitchMap$com$nxp$nfclib$ntag$INTAG223DNAStatusDetect$CTTCurrentTrimValue[com.ralvelor.nfclib.ntag.INTAG223DNAStatusDetect.CTTCurrentTrimValue.Value31nA.ordinal()] = 2;
		}
		catch(NoSuchFieldError _ex) { }
	}
}
