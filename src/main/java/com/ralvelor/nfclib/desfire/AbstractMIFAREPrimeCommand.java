/*
 * Base for MIFARE Prime commands that holds a completion flag, which subclasses set and callers
 * read through isExecutionOver. It also has logging helpers that write through the logger of the
 * DESFireLightContext singleton.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

abstract class AbstractMIFAREPrimeCommand implements IMIFAREPrimeCommand
{
    /**
     * Taken per instance from the runtime class, so log entries carry the concrete subclass name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private boolean isExecutionOver = false;

    AbstractMIFAREPrimeCommand()
    {
    }

    @Override
    public boolean isExecutionOver() {
        return isExecutionOver;
    }

    protected void setExecutionOver(boolean executionOver) {
        isExecutionOver = executionOver;
    }

    private void logDebug(String message) {
        DESFireLightContext.getInstance().getLogger().log(ILogger.LogLevel.DEBUG, TAG, message);
    }

    private void logInfo(String message) {
        DESFireLightContext.getInstance().getLogger().log(ILogger.LogLevel.INFO, TAG, message);
    }

    private void logError(String message) {
        DESFireLightContext.getInstance().getLogger().log(ILogger.LogLevel.ERROR, TAG, message);
    }

    private void logWarning(String message) {
        DESFireLightContext.getInstance().getLogger().log(ILogger.LogLevel.WARNING, TAG, message);
    }
}
