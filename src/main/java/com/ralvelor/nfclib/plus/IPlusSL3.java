package com.ralvelor.nfclib.plus;

/**
 * MIFARE Plus card in security level 3: AES secured block access, with the secure-messaging
 * modes of reads and writes.
 */
public interface IPlusSL3 extends IPlus {

    /** Plain or encrypted data, with or without a MAC on the response and the command. */
    enum ReadMode {
        /**
         * Names give data protection, then response MAC, then command MAC; all eight combinations
         * are listed.
         */
        Encrypted_ResponseMACed_CommandMACed, Encrypted_ResponseMACed_CommandNonMACed,
        Encrypted_ResponseNonMACed_CommandMACed, Encrypted_ResponseNonMACed_CommandNonMACed,
        Plain_ResponseMACed_CommandMACed, Plain_ResponseMACed_CommandNonMACed,
        Plain_ResponseNonMACed_CommandMACed, Plain_ResponseNonMACed_CommandNonMACed
    }

    /** Plain or encrypted data, with or without a MAC on the response. */
    enum WriteMode {
        /**
         * Writes have no command-MAC choice, which leaves four combinations.
         */
        Encrypted_ResponseMACed, Encrypted_ResponseNonMACed, Plain_ResponseMACed, Plain_ResponseNonMACed
    }
}
