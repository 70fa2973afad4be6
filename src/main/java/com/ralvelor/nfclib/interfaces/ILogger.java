/*
 * Logs with a level and a tag, switches logging on or off per level, and prints byte arrays as
 * ASCII, binary or hex.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Logger used by the library.
 */
public interface ILogger {

    /**
     * Declared in order of rising severity.
     */
    enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    void log(LogLevel level, String tag, String message);

    void log(LogLevel level, String tag, String message, Throwable throwable);

    void enableLogging(LogLevel level);

    void disableLogging(LogLevel level);

    boolean isLoggingEnabled(LogLevel level);

    void logAsciiValue(LogLevel level, String tag, byte[] data);

    void logBinaryValue(LogLevel level, String tag, byte[] data);

    void logHexValue(LogLevel level, String tag, byte[] data);
}
