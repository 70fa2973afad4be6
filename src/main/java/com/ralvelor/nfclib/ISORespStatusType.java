package com.ralvelor.nfclib;

/**
 * ISORespStatusType provides two members SW1 and SW2 information from the ISO response Status Bytes
 * Refer to ISO/IEC 7816-4 for more information.
 */
public class ISORespStatusType {

    /**
     * SW1 from the ISO response Status Bytes
     */
    private final byte SW1;

    /**
     * SW2 from the ISO response Status Bytes
     */
    private final byte SW2;

    /**
     * Creates a ISORespStatusType with the specified  values of SW1 and SW2 from the ISO response Status Bytes
     * @param sw1 byte representing SW1
     * @param sw2 byte representing SW2
     */
    public ISORespStatusType(byte sw1, byte sw2) {
        SW1 = sw1;
        SW2 = sw2;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        ISORespStatusType p = (ISORespStatusType) obj;
        return (this.SW1 == p.SW1 && this.SW2 == p.SW2);
    }

    public int hashCode() {
        return (this.SW1 << 8 | this.SW2 & 0xFF);
    }

    public byte getSW1() {
        return SW1;
    }

    public byte getSW2() {
        return SW2;
    }
}
