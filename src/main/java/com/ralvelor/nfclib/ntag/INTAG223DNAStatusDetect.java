package com.ralvelor.nfclib.ntag;

/**
 * NTAG 223 DNA StatusDetect settings, as named by the switch maps in NTAG223DNAStatusDetectSwitchMap.
 */
public interface INTAG223DNAStatusDetect {

    /**
     * Each constant's ordinal equals its value in picofarads: ZEROpF is 0, THREEpF is 3.
     */
    enum InternalCapacitorValue {
        ZEROpF, ONEpF, TWOpF, THREEpF
    }

    enum InvalidTTMeasurementIndicator {
        TAMPERED, INVALID
    }

    enum CTTCurrentTrimValue {
        Value1nA, Value31nA
    }
}
