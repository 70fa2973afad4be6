/*
 * Holds one process-wide logger in an eagerly created singleton reached through getInstance; the
 * logger stays null until setLogger is called, and any caller can replace it.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

/*
 * save the application specific context in Singleton .
 */
class DESFireLightContext {

    private static final DESFireLightContext ourInstance = new DESFireLightContext();

    private ILogger mLogger;


    static DESFireLightContext getInstance() {
        return ourInstance;
    }

    private DESFireLightContext() {
    }


    public ILogger getLogger()
    {
        return mLogger;
    }

    public void setLogger(ILogger logger)
    {
        this.mLogger = logger;
    }



}
