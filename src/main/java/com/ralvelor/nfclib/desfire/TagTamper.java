package com.ralvelor.nfclib.desfire;

/**
 * The answer to GetTTStatus of NTAG 424 DNA TT: the permanent status of the tag tamper loop (open
 * once the card has seen it open) and its current status, each 'C' (closed), 'O' (open) or 'I'
 * (invalid: the tag tamper feature is not enabled).
 */
public class TagTamper {
    public enum Status { CLOSED, OPEN, INVALID }

    private final Status permanentStatus;
    private final Status currentStatus;

    /**
     * ttStatus needs at least two bytes: byte 0 is the permanent status, byte 1 the current
     * status.
     */
    TagTamper(byte[] ttStatus) {
        permanentStatus = status(ttStatus[0]);
        currentStatus = status(ttStatus[1]);
    }

    private static Status status(byte code) {
        // Any byte other than ASCII 'C' or 'O' maps to INVALID, not only 'I'.
        return code == 'C' ? Status.CLOSED : code == 'O' ? Status.OPEN : Status.INVALID;
    }

    public Status getPermanentStatus() {
        return permanentStatus;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }
}
