/*
 * Stand-in for an NTAG 424 DNA card, or with tagTamper for an NTAG 424 DNA TT: not a real card. It is
 * the DESFire family engine (DESFireFamilyCard) with the GetVersion answer of the NTAG 424 DNA data
 * sheet (hardware 04 04 02 30 00 11 05, software 04 04 02 01 02 11 05; the TT has subtype 08, by which
 * the library tells it), a PICC level without keys or files and the NDEF application
 * D2760000850101 (ISO identifier E110) with five AES keys and the data sheet's files: 01 the
 * capability container E103 (32 bytes, read free, write and change key 0), 02 the NDEF file E104
 * (256 bytes, plain, read, write and read-write free, change key 0) and 03 the proprietary file E105
 * (128 bytes, full mode, read key 2, write and read-write key 3, change key 0), all zero.
 * Each file holds secure dynamic messaging (SDM) settings, which ChangeFileSettings sets after the
 * access rights (SDMOptions, SDMAccessRights and the offsets they call for), and SDMReadCtr: the
 * first read of the file outside a session after the card is activated counts, while SDMOptions
 * enable it; GetFileCounters answers it. The SUN mirroring itself into the read data is not done.
 * The TT adds GetTTStatus and SetConfiguration option 07 (tag tamper on or off): once on, the card
 * checks the tamper loop, whose state the caller sets, at each activation; TTPermStatus stays 'O'
 * once the loop was found open; both are 'I' while the feature is off.
 */
package com.ralvelor.stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NTAG424DNACard extends DESFireFamilyCard {
    private static final byte[] HARDWARE = {0x04, 0x04, 0x02, 0x30, 0x00, 0x11, 0x05};
    private static final byte[] SOFTWARE = {0x04, 0x04, 0x02, 0x01, 0x02, 0x11, 0x05};
    public static final byte[] NDEF_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

    /** A standard data file with its SDM settings, as ChangeFileSettings gave them (none: SDM off). */
    public static class SdmFile extends CardFile {
        public byte[] sdm = new byte[0];
        public int readCounter;

        public SdmFile(byte[] isoId, int size, int commMode, int read, int write, int readWrite, int change) {
            super(STANDARD_DATA, isoId, commMode, read, write, readWrite, change);
            data = new byte[size];
        }

        @Override
        protected byte[] settings() {
            byte[] out = concat(super.settings(), sdm);
            out[1] |= sdm.length > 0 ? 0x40 : 0;
            return out;
        }
    }

    private final boolean tagTamper;
    private final Set<CardFile> readSinceActivation = new HashSet<>();
    private boolean loopClosed = true;
    private boolean tamperEnabled;
    private byte permanentStatus = 'I';
    private byte currentStatus = 'I';

    public NTAG424DNACard(byte[] uid, boolean tagTamper) {
        this(uid, subtype(HARDWARE, tagTamper), subtype(SOFTWARE, tagTamper), tagTamper);
        addFile(1, 0xE103, 32, PLAIN, FREE, 0, 0, 0);
        addFile(2, 0xE104, 256, PLAIN, FREE, FREE, FREE, 0);
        addFile(3, 0xE105, 128, FULL, 2, 3, 3, 0);
    }

    protected NTAG424DNACard(byte[] uid, byte[] hardware, byte[] software, boolean tagTamper) {
        super(uid, hardware, software, new Application(new byte[0], new byte[]{0x3F, 0x00}, 0));
        applications.add(new Application(NDEF_APPLICATION, new byte[]{(byte) 0xE1, 0x10}, 5));
        this.tagTamper = tagTamper;
    }

    private static byte[] subtype(byte[] version, boolean tagTamper) {
        byte[] out = version.clone();
        out[2] = tagTamper ? 0x08 : out[2];
        return out;
    }

    protected void addFile(int fileNo, int isoId, int size, int commMode, int read, int write, int readWrite,
                           int change) {
        application().files.put(fileNo, new SdmFile(new byte[]{(byte) (isoId >> 8), (byte) isoId}, size, commMode,
                read, write, readWrite, change));
    }

    /** The NDEF application. */
    public Application application() {
        return applications.get(0);
    }

    public SdmFile sdmFile(int fileNo) {
        return (SdmFile) application().files.get(fileNo);
    }

    /** The tamper loop: closed, or open (a TT checks it at the next activation). */
    public void setLoopClosed(boolean closed) {
        loopClosed = closed;
    }

    @Override
    protected void wake() {
        super.wake();
        readSinceActivation.clear();
        if (tamperEnabled) {
            currentStatus = (byte) (loopClosed ? 'C' : 'O');
            permanentStatus = (byte) (permanentStatus == 'O' || !loopClosed ? 'O' : 'C');
        }
    }

    @Override
    protected byte[] command(int ins, byte[] data) {
        if (ins == 0xF6) {
            return fileCounters(data);
        }
        if (tagTamper && (ins == 0xF7 || ins == 0x5C && data.length > 0 && data[0] == 0x07)) {
            if (ins == 0xF7) {
                if (session == null) {
                    throw refuse(AUTHENTICATION_ERROR);
                }
                open(ins, data, 0, FULL, 0);
                return seal(new byte[]{permanentStatus, currentStatus}, FULL);
            }
            masterKeySession();
            tamperEnabled = (open(ins, data, 1, FULL, 3)[1] & 1) != 0;
            return seal(new byte[0], MAC);
        }
        return super.command(ins, data);
    }

    /** GetFileCounters: SDMReadCtr and two reserved bytes, free in plain or with the SDMCtrRet key in full mode. */
    private byte[] fileCounters(byte[] data) {
        CardFile file = file(data.length > 0 ? data[0] : -1);
        if (!(file instanceof SdmFile) || ((SdmFile) file).sdm.length == 0) {
            throw refuse(PERMISSION_DENIED);
        }
        SdmFile sdmFile = (SdmFile) file;
        int mode = access(file, sdmFile.sdm[1] & 0x0F) == PLAIN ? PLAIN : FULL;
        open(0xF6, data, 1, mode, 1);
        return seal(concat(le(sdmFile.readCounter, 3), new byte[2]), mode);
    }

    /**
     * ChangeFileSettings: after the file option (SDM flag 0x40) and the access rights, the SDM
     * settings, whose length their options and access rights fix; the engine applies the rest.
     */
    @Override
    protected byte[] open(int ins, byte[] data, int headerLength, int mode, int expectedLength) {
        if (ins != 0x5F) {
            return super.open(ins, data, headerLength, mode, expectedLength);
        }
        byte[] in = super.open(ins, data, headerLength, mode, -1);
        byte[] sdm = in.length > 4 ? Arrays.copyOfRange(in, 4, in.length) : new byte[0];
        if (in.length < 4 || (in[1] & 0x40) != 0 != sdm.length > 0 || sdm.length > 0 && sdm.length != sdmLength(sdm)) {
            throw refuse(LENGTH_ERROR);
        }
        CardFile file = file(in[0]);
        if (file instanceof SdmFile) {
            ((SdmFile) file).sdm = sdm;
        } else if (sdm.length > 0) {
            throw refuse(PARAMETER_ERROR);
        }
        return Arrays.copyOf(in, 4);
    }

    /**
     * SDMOptions, SDMAccessRights ([0] RFU | SDMCtrRet, [1] SDMMetaRead | SDMFileRead), then 3 bytes
     * each: UIDOffset and SDMReadCtrOffset (with their options, SDMMetaRead free), PICCDataOffset
     * (SDMMetaRead a key), SDMMACInputOffset, SDMENCOffset and SDMENCLength (with SDMENCFileData),
     * SDMMACOffset (these with an SDMFileRead key), SDMReadCtrLimit (with its option).
     */
    private static int sdmLength(byte[] sdm) {
        if (sdm.length < 3) {
            return -1;
        }
        int options = sdm[0], metaRead = sdm[2] >> 4 & 0x0F;
        boolean fileRead = (sdm[2] & 0x0F) != 0x0F;
        int offsets = (metaRead == FREE ? Integer.bitCount(options & 0xC0) : metaRead <= 4 ? 1 : 0)
                + (fileRead ? (options & 0x10) != 0 ? 4 : 2 : 0) + ((options & 0x20) != 0 ? 1 : 0);
        return 3 + 3 * offsets;
    }

    @Override
    protected byte[] readOrWriteData(int ins, byte[] data) {
        byte[] out = super.readOrWriteData(ins, data);
        if (ins == 0xAD) {
            counted(file(data[0]));
        }
        return out;
    }

    @Override
    protected byte[] isoCommand(int ins, int p1, int p2, byte[] data, int le) {
        byte[] out = super.isoCommand(ins, p1, p2, data, le);
        if (ins == 0xB0) {
            counted(selectedFile);
        }
        return out;
    }

    /** SDMReadCtr counts the first read of the file outside a session since the activation. */
    private void counted(CardFile file) {
        if (session == null && file instanceof SdmFile && ((SdmFile) file).sdm.length > 0
                && (((SdmFile) file).sdm[0] & 0x40) != 0 && readSinceActivation.add(file)) {
            ((SdmFile) file).readCounter++;
        }
    }
}
