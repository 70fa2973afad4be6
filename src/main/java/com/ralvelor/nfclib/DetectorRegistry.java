package com.ralvelor.nfclib;

import java.util.ArrayList;

/**
 * Registry managing card detector instances.
 * Provides registration and retrieval of CardDetector implementations.
 */
final class DetectorRegistry {
    private ArrayList<CardDetector> detectors;

    DetectorRegistry() {
        detectors = new ArrayList<>();
    }

    final void addDetector(CardDetector detector) {
        detectors.add(detector);
    }

    final void clearDetectors() {
        detectors.clear();
    }

    final ArrayList<CardDetector> getDetectors() {
        return detectors;
    }
}
