/*
 * Holds lookup tables that map enum constants of IPlus and IPlusSL3 to small case numbers. Each
 * array is sized by its enum's values().length and indexed by ordinal(). A listed constant gets a
 * number counting up from 1 in the order written, and any other slot stays 0. The static
 * initializer fills all three tables once, when the class is first used, so code switching on
 * SubType, ReadMode or WriteMode can branch on these ints.
 */
package com.ralvelor.nfclib.plus;

final class PlusSwitchMap {
	
	/**
	 * For SubType, PLUS_X, PLUS_S and PLUS_SE map to 1, 2 and 3.
	 */
	static final int $SwitchMap$com$nxp$nfclib$plus$IPlus$SubType[];
    
	/**
	 * For ReadMode, the eight combinations map to 1 to 8: Encrypted before Plain, response MACed
	 * before non-MACed, then command MACed before non-MACed.
	 */
	static final int readModeSwitchMap[];
	
	/**
	 * For WriteMode, the encrypted modes map to 1 and 2 and the plain ones to 3 and 4, with
	 * response MACed first in each pair.
	 */
	static final int $SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode[];

	static {
		$SwitchMap$com$nxp$nfclib$plus$IPlus$SubType = new int[IPlus.SubType
				.values().length];
		// Each entry has its own try, so a constant missing from the enum at run time only leaves
		// its slot at 0, and the other entries and class loading are not stopped by the
		// NoSuchFieldError.
		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlus$SubType[IPlus.SubType.PLUS_X.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlus$SubType[IPlus.SubType.PLUS_S.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}

		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlus$SubType[IPlus.SubType.PLUS_SE.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}

		// Sized by the enum's current constant count, so a ReadMode added later gets a slot
		// holding 0 and matches no numbered case.
		readModeSwitchMap = new int[IPlusSL3.ReadMode.values().length];
		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Encrypted_ResponseMACed_CommandMACed
					.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Encrypted_ResponseMACed_CommandNonMACed
					.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Encrypted_ResponseNonMACed_CommandMACed
					.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Encrypted_ResponseNonMACed_CommandNonMACed
					.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed
					.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Plain_ResponseMACed_CommandNonMACed
					.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Plain_ResponseNonMACed_CommandMACed
					.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}

		try {
			readModeSwitchMap[IPlusSL3.ReadMode.Plain_ResponseNonMACed_CommandNonMACed
					.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		// Entries are indexed by ordinal, not declared order, so reordering WriteMode does not
		// change which number a constant gets.
		$SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode = new int[IPlusSL3.WriteMode
				.values().length];
		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode[IPlusSL3.WriteMode.Encrypted_ResponseMACed
					.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}

		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode[IPlusSL3.WriteMode.Encrypted_ResponseNonMACed
					.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}

		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode[IPlusSL3.WriteMode.Plain_ResponseMACed
					.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}

		try {
			$SwitchMap$com$nxp$nfclib$plus$IPlusSL3$WriteMode[IPlusSL3.WriteMode.Plain_ResponseNonMACed
					.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
	}
}
