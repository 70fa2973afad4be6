package com.ralvelor.nfclib.icode;

/**
 * Constants of the NTAG 5 family.
 */
public final class NTAG5Constants {
    /**
     * Holds constants only and is never instantiated.
     */
    private NTAG5Constants() {
    }

    /** Host interface configuration: SWP or I2C, each in two modes. */
    public enum HostConf {
        SWP00, SWP01, I2C00, I2C01
    }
}
