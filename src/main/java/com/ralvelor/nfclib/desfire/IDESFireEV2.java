package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * A MIFARE DESFire EV2 card: EV1 plus EV2 authentication with AES keys, after which commands use
 * EV2 secure messaging.
 */
public interface IDESFireEV2 extends IDESFireEV1 {
    void authenticateEV2First(int keyNo, IKeyData key);

    /**
     * This continues a session that authenticateEV2First opened.
     */
    void authenticateEV2NonFirst(int keyNo, IKeyData key);
}
