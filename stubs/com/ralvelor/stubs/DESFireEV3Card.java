/*
 * Stand-in for a MIFARE DESFire EV3 or EV3C card: not a real card. It is the DESFire EV1/EV2
 * stand-in (DESFireEVCard) with the hardware version of the EV3 data sheet (major version 33; the
 * EV3C's protocol byte 04 is the one the library's check expects) and the application and file
 * management of the DESFire EV2/EV3 data sheets: CreateApplication (CA) with key settings, ISO file
 * identifier and DF name, DeleteApplication (DA), CreateStdDataFile (CD), CreateBackupDataFile (CB),
 * CreateValueFile (CC), CreateLinearRecordFile (C1), CreateCyclicRecordFile (C0), GetFileSettings
 * of each type and GetFileCounters (F6); CreateTransactionMACFile (CE) is the engine's.
 * Applications are created with AES keys, all zero. Without an open session, application and file
 * management are free where the PICC's or the application's key settings make them free; otherwise
 * they take a session with key 0.
 */
package com.ralvelor.stubs;

import java.util.Arrays;

public class DESFireEV3Card extends DESFireEVCard {
    /** The PICC key settings: 04 free application management (create and delete). */
    public int piccKeySettings = 0x0F;

    /** An application with its AID and key settings (KS1, KS2, ...). */
    public static class EVApplication extends Application {
        public final byte[] aid;
        public final byte[] keySettings;

        EVApplication(byte[] aid, byte[] keySettings, byte[] dfName, byte[] isoId) {
            super(dfName, isoId, keySettings[1] & 0x0F);
            this.aid = aid;
            this.keySettings = keySettings;
        }
    }

    /** A file with its whole file option, additional access rights and SDM read counter. */
    public static class EVFile extends CardFile {
        public int option, readCounter;
        public byte[] additionalRights;

        EVFile(int type, byte[] isoId, int option, byte[] rights) {
            super(type, isoId, option & 3, rights[1] >> 4 & 0xF, rights[1] & 0xF, rights[0] >> 4 & 0xF, rights[0] & 0xF);
            this.option = option;
        }

        @Override
        protected byte[] settings() {
            byte[] settings = super.settings();
            settings[1] = (byte) (option & ~3 | commMode);
            return concat(settings, additionalRights == null ? new byte[0] : additionalRights);
        }
    }

    /** @param classic an EV3C */
    public DESFireEV3Card(byte[] uid, boolean classic) {
        super(uid, new byte[]{0x04, 0x01, 0x01, 0x33, 0x00, 0x18, (byte) (classic ? 0x04 : 0x05)});
    }

    public EVApplication application(int index) {
        return (EVApplication) applications.get(index);
    }

    @Override
    protected byte[] command(int ins, byte[] data) {
        switch (ins) {
            case 0xCA:
                return createApplication(data);
            case 0xDA:
                return deleteApplication(data);
            case 0xCD:
            case 0xCB:
            case 0xCC:
            case 0xC1:
            case 0xC0:
                return createFile(ins, data);
            case 0xF6: {
                CardFile file = file(open(ins, data, 1, sessionMode(), 1)[0]);
                if (!(file instanceof EVFile) || (((EVFile) file).option & 0x40) == 0) {
                    throw refuse(PERMISSION_DENIED);
                }
                return seal(concat(le(((EVFile) file).readCounter, 3), new byte[2]), session == null ? PLAIN : FULL);
            }
            default:
                return super.command(ins, data);
        }
    }

    /** Free when the settings' bit says so, else only in a session with key 0. */
    private void manage(boolean free) {
        if (!free) {
            masterKeySession();
        }
    }

    private byte[] createApplication(byte[] data) {
        if (selected != picc) {
            throw refuse(PERMISSION_DENIED);
        }
        manage((piccKeySettings & 0x04) != 0);
        byte[] in = open(0xCA, data, 0, sessionMode(), -1);
        if (in.length < 5) {
            throw refuse(LENGTH_ERROR);
        }
        int ks2 = in[4];
        int ks3 = (ks2 & 0x10) != 0 && in.length > 5 ? in[5] : 0;
        int end = 5 + ((ks2 & 0x10) != 0 ? 1 + ((ks3 & 1) != 0 ? 4 : 0) : 0);
        // Only AES (KS2 bits 7-6 set to 10) passes here, and other values get 9E; the card also
        // creates DES and 3K3DES applications (00, 01).
        if ((ks2 & 0xC0) != 0x80 || (ks2 & 0x0F) == 0 || (ks2 & 0x0F) > 14 || in.length < end
                || (ks2 & 0x20) != 0 && in.length < end + 2) {
            throw refuse((ks2 & 0xC0) != 0x80 ? PARAMETER_ERROR : LENGTH_ERROR);
        }
        byte[] aid = Arrays.copyOf(in, 3);
        byte[] isoId = (ks2 & 0x20) != 0 ? new byte[]{in[end + 1], in[end]} : null;
        byte[] dfName = (ks2 & 0x20) != 0 ? Arrays.copyOfRange(in, end + 2, in.length) : new byte[0];
        for (Application application : applications) {
            if (Arrays.equals(((EVApplication) application).aid, aid)) {
                throw refuse(DUPLICATE_ERROR);
            }
        }
        applications.add(new EVApplication(aid, Arrays.copyOfRange(in, 3, end), dfName, isoId));
        return seal(new byte[0], sessionMode());
    }

    private byte[] deleteApplication(byte[] data) {
        if (selected != picc) {
            throw refuse(PERMISSION_DENIED);
        }
        manage((piccKeySettings & 0x04) != 0);
        byte[] aid = open(0xDA, data, 0, sessionMode(), 3);
        for (Application application : applications) {
            if (Arrays.equals(((EVApplication) application).aid, aid)) {
                applications.remove(application);
                return seal(new byte[0], sessionMode());
            }
        }
        throw refuse(0xA0);
    }

    /**
     * File number, ISO identifier if given (applications with ISO identifiers; not for value files),
     * file option, access rights, then by type: size; limits, value and its option; record size and
     * count; then additional access rights.
     */
    private byte[] createFile(int ins, byte[] data) {
        if (!(selected instanceof EVApplication)) {
            throw refuse(PERMISSION_DENIED);
        }
        EVApplication application = (EVApplication) selected;
        manage((application.keySettings[0] & 0x04) != 0);
        int type = ins == 0xCD ? STANDARD_DATA : ins == 0xCB ? BACKUP_DATA : ins == 0xCC ? VALUE
                : ins == 0xC1 ? LINEAR_RECORD : CYCLIC_RECORD;
        byte[] in = open(ins, data, 0, sessionMode(), -1);
        int length = type == VALUE ? 13 : type >= LINEAR_RECORD ? 6 : 3;
        int at = 1;
        if (type != VALUE && (application.keySettings[1] & 0x20) != 0
                && in.length != frameLength(in, 1, length)) {
            at = 3;
        }
        if (in.length != frameLength(in, at, length)) {
            throw refuse(LENGTH_ERROR);
        }
        if (selected.files.containsKey((int) in[0])) {
            throw refuse(DUPLICATE_ERROR);
        }
        EVFile file = new EVFile(type, at == 3 ? new byte[]{in[2], in[1]} : null, in[at] & 0xFF,
                Arrays.copyOfRange(in, at + 1, at + 3));
        int body = at + 3;
        if ((file.option & 0x80) != 0) {
            file.additionalRights = Arrays.copyOfRange(in, body + length, in.length);
        }
        if (type == STANDARD_DATA || type == BACKUP_DATA) {
            file.data = new byte[number(in, body, 3)];
        } else if (type == VALUE) {
            file.lowerLimit = number(in, body, 4);
            file.upperLimit = number(in, body + 4, 4);
            file.value = number(in, body + 8, 4);
            file.limitedCredit = (in[body + 12] & 1) != 0;
            file.freeGetValue = (in[body + 12] & 2) != 0;
        } else {
            file.recordSize = number(in, body, 3);
            file.maxRecords = number(in, body + 3, 3);
        }
        selected.files.put((int) in[0], file);
        return seal(new byte[0], sessionMode());
    }

    /** The frame's length with the file option at the index: settings, then additional access rights if flagged. */
    private static int frameLength(byte[] in, int at, int length) {
        int end = at + 3 + length;
        return in.length <= end || (in[at] & 0x80) == 0 ? end : end + 1 + 2 * in[end];
    }
}
