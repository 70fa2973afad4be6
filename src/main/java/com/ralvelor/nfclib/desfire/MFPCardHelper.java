/*
 * Converts between a file's communication settings byte and MFPCard.CommunicationMode in both
 * directions, using only the two low bits.
 */
package com.ralvelor.nfclib.desfire;

/**
 * A helper class that handles conversion of code between different representations.
 */
final class MFPCardHelper {

    static MFPCard.CommunicationMode getCommunicationModeForFile(byte commSettings) {
        // Only bits 0 and 1 are read, so the value 2 maps to Unknown.
        byte commMode = (byte) (commSettings & 3);
        switch (commMode) {
            case 0:
                return MFPCard.CommunicationMode.Plain;
            case 1:
                return MFPCard.CommunicationMode.MAC;
            case 3:
                return MFPCard.CommunicationMode.Encrypted;
            default:
                return MFPCard.CommunicationMode.Unknown;
        }
    }

    static byte getCommunicationCodeValue(MFPCard.CommunicationMode commMode) {
        byte val;
        switch (commMode) {
            case Encrypted:
                val = (byte) 3;
                break;
            case MAC:
                val = (byte) 1;
                break;
            // Plain and Unknown both encode as 0.
            default:
                val = (byte) 0;
                break;
        }
        return val;
    }
}
