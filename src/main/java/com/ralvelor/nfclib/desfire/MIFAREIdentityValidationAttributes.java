package com.ralvelor.nfclib.desfire;

/**
 * The attributes a reader gets to validate a MIFARE Identity transaction
 * (IMIFAREIdentity.getMIFAREIdentityValidationAttributes). No member of it is used.
 */
public class MIFAREIdentityValidationAttributes {
}
