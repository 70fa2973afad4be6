package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * The state of an authenticated session: transaction identifier, command counter and session keys.
 */
class MFPSecureSessionData {
    private final byte[] transactionIdentifier;
    private final byte[] sessionEncryptionKey;
    private final byte[] sessionMACKey;
    /**
     * The only mutable field. Secure messaging increments it through the shared object, and
     * NonFirst carries it into the next session.
     */
    private int commandCounter;

    MFPSecureSessionData(byte[] transactionIdentifier, int commandCounter, byte[] sessionEncryptionKey, byte[] sessionMACKey) {
        this.transactionIdentifier = transactionIdentifier;
        this.commandCounter = commandCounter;
        this.sessionEncryptionKey = sessionEncryptionKey;
        this.sessionMACKey = sessionMACKey;
    }

    byte[] getTransactionIdentifier() {
        return transactionIdentifier;
    }

    int getCommandCounter() {
        return commandCounter;
    }

    void incrementCommandCounter() {
        commandCounter++;
    }

    byte[] getSessionEncryptionKey() {
        return sessionEncryptionKey;
    }

    byte[] getSessionMACKey() {
        return sessionMACKey;
    }

    /** SesAuthMasterKey of an LRP session, which holds it as both keys: MAC and encryption use its updated keys 0 and 1. */
    byte[] getSecureSessionMasterKeyLRP() {
        // LRP sessions store the master key in both key fields, so this returns the encryption
        // field.
        return sessionEncryptionKey;
    }

    @Override
    public String toString() {
        // Shows TI and counter only, never the keys.
        return "TI " + CustomModules.getUtility().byteToHexString(transactionIdentifier) + " CmdCtr " + commandCounter;
    }
}
