/*
 * Stand-in for an NTAG 413 DNA card: not a real card. It is the NTAG 424 DNA stand-in (NTAG424DNACard:
 * engine, NDEF application with five AES keys, SDM settings and SDMReadCtr) with the version bytes
 * that the library's detection reads for this chip (type 04, hardware major version 10; the other
 * bytes are those of the 424 but for storage size 0F, none taken from the NTAG 413 DNA data sheet),
 * the capability container E103 (32 bytes) and the NDEF file E104, whose size the caller gives, with
 * the rights of the 424's. The 413's own memory map and key count are not taken from its data sheet.
 */
package com.ralvelor.stubs;

public class NTag413DNACard extends NTAG424DNACard {
    private static final byte[] VERSION = {0x04, 0x04, 0x02, 0x10, 0x00, 0x0F, 0x05};

    public NTag413DNACard(byte[] uid, int ndefFileSize) {
        super(uid, VERSION, VERSION, false);
        addFile(1, 0xE103, 32, PLAIN, FREE, 0, 0, 0);
        addFile(2, 0xE104, ndefFileSize, PLAIN, FREE, FREE, FREE, 0);
    }
}
