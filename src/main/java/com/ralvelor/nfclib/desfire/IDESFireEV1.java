package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE DESFire EV1 card.
 */
public interface IDESFireEV1 extends ICard {

    /** Native DESFire frames, or native commands wrapped in ISO/IEC 7816-4 APDUs (CLA 90). */
    enum CommandSet {
        /**
         * ISO still sends the native command codes, only wrapped.
         */
        Native, ISO
    }

    /** How the data of a command or of its answer travel. */
    enum CommunicationType {
        Plain, MACed, Enciphered
    }

    /** Legacy authentications: Native (0A, DES keys), ISO (1A, triple DES keys) and AES (AA). */
    enum AuthType {
        Native, ISO, AES
    }

    /** The 28 bytes of GetVersion: hardware, software and production parts. */
    byte[] getVersion();

    IReader getReader();

    /** Native is the default. */
    void setCommandSet(CommandSet commandSet);

    /** Authenticates with a key of the selected application (or of the PICC level). */
    void authenticate(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData);
}
