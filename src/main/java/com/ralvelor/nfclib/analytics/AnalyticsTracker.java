package com.ralvelor.nfclib.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: it keeps the events it is sent; nothing leaves the device.
 */
public final class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final List<String> events = new ArrayList<>();

    private AnalyticsTracker() {
    }

    /**
     * Synchronised lazy creation, so all threads share one instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Synchronised, so events sent from several threads are all kept.
     */
    public synchronized void sendEvent(String event) {
        events.add(event);
    }
}
