/*
 * Tests the logger that CustomModules hands out by capturing what it writes to the
 * java.util.logging logger named after NxpLogger. Before each test a collecting handler is
 * attached and parent handlers are switched off, so records land in the list instead of the
 * console. After each test the handler is removed, parent handlers are restored and every LogLevel
 * is enabled again on the logger.
 */
package com.ralvelor.nfclib.defaultimpl;

import static org.junit.Assert.*;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxpLoggerTest {

    private final ILogger logger = new CustomModules().getLogger();
    private final Logger jul = Logger.getLogger(NxpLogger.class.getName());
    private final List<LogRecord> records = new ArrayList<>();
    /**
     * Keeps every published record in order, so tests can check both how many records were written
     * and the content of each one.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { records.add(r); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @Before
    public void attach() {
        jul.addHandler(handler);
        // With parent handlers off, the records reach only this handler and not the root logger's
        // console output.
        jul.setUseParentHandlers(false);
    }

    @After
    public void detach() {
        jul.removeHandler(handler);
        jul.setUseParentHandlers(true);
        for (LogLevel level : LogLevel.values()) {
            logger.enableLogging(level);
        }
    }

    @Test
    public void eachLevelLogsTagAndMessage() {
        // Indexed by LogLevel ordinal, so it assumes the enum order DEBUG, INFO, WARNING, ERROR.
        // The null slot is never compared because DEBUG produces no records.
        Level[] levels = {null, Level.INFO, Level.WARNING, Level.SEVERE};
        for (LogLevel level : LogLevel.values()) {
            logger.log(level, "TagA", "msg");
            logger.log(level, "TagB", "err", new IllegalStateException("cause"));
            // DEBUG is off by default (see disabledLevelLogsNothing), so both calls are dropped.
            // Every other level yields two records, and the second must also carry the exception's
            // message "cause".
            String[][] expected = level == LogLevel.DEBUG ? new String[0][] : new String[][]{{"TagA", "msg"}, {"TagB", "err", "cause"}};
            assertEquals(level.name(), expected.length, records.size());
            for (int i = 0; i < expected.length; i++) {
                assertEquals(levels[level.ordinal()], records.get(i).getLevel());
                // formatMessage formats only the record's message and parameters, not its
                // Throwable, so "cause" must appear in the message text itself.
                String text = new SimpleFormatter().formatMessage(records.get(i));
                for (String part : expected[i]) {
                    assertTrue(text, text.contains(part));
                }
            }
            // Clearing here lets the count check for the next level start from zero.
            records.clear();
        }
    }

    @Test
    public void disabledLevelLogsNothing() {
        assertFalse(logger.isLoggingEnabled(LogLevel.DEBUG));
        for (LogLevel level : new LogLevel[]{LogLevel.INFO, LogLevel.WARNING, LogLevel.ERROR}) {
            assertTrue(logger.isLoggingEnabled(level));
            logger.disableLogging(level);
            assertFalse(logger.isLoggingEnabled(level));
            logger.log(level, "Tag", "msg");
            logger.log(level, "Tag", "msg", new RuntimeException());
            // The list must stay empty across all three levels, because each level is re-enabled
            // only after its own calls have been checked.
            assertTrue(records.isEmpty());
            logger.enableLogging(level);
            assertTrue(logger.isLoggingEnabled(level));
        }
    }
}
