/*
 * Caches one static session holding a CustomModules and the UID read from its reader's protocol
 * details at construction.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ReaderSession {
    private static ReaderSession instance = null;
    private final CustomModules modules;
    private final byte[] uid;

    static void create(CustomModules customModules) {
        // Replaces the session only when none exists or the modules differ by reference, so
        // passing the same modules keeps the earlier UID; getInstance returns null before the
        // first call.
        if (instance == null || instance.modules != customModules) {
            instance = new ReaderSession(customModules);
        }
    }

    static ReaderSession getInstance() {
        return instance;
    }

    private ReaderSession(CustomModules customModules) {
        this.modules = customModules;
        this.uid = customModules.getTransceive().getReader().getProtocolDetails().uid;
    }

    final IApduHandler getTransceive() {
        return this.modules.getTransceive();
    }

    final byte[] getUid() {
        return this.uid;
    }

    public final CustomModules getModules() {
        return this.modules;
    }
}
