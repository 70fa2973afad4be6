package com.ralvelor.nfclib.desfire;

/**
 *
 * Pass-through secure messaging that leaves command and response unchanged.
 */
class NoSecureMessaging implements IMFPSecureMessagingType {

	@Override
	public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU apdu) {
		// Hands back the same APDU object with nothing added or removed.
		return apdu;
	}

	@Override
	public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU apdu, ResponseAPDU responseAPDU) {
		return responseAPDU;
	}
}
