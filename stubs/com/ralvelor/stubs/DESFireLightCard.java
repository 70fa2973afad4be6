/*
 * Stand-in for a MIFARE DESFire Light card: not a real card. It is the DESFire family engine
 * (DESFireFamilyCard) with the GetVersion answer of the DESFire Light data sheet (vendor 04, type
 * 08, subtype 01, version 30 00, storage size 13, protocol 05, for hardware and software), a PICC
 * level without keys or files, and one application with five AES keys whose DF name, ISO identifier
 * and files the caller gives. It answers SetConfiguration and keeps and applies what it is told;
 * once the capability data ask for LRP, it authenticates with LRP (LrpSession).
 */
package com.ralvelor.stubs;

import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DESFireLightCard extends DESFireFamilyCard {
    private static final byte[] VERSION = {0x04, 0x08, 0x01, 0x30, 0x00, 0x13, 0x05};

    /** The data of each SetConfiguration option the card was given, by option. */
    public final Map<Integer, byte[]> configuration = new TreeMap<>();
    /** Set by the capability data: LRP instead of AES for authentication and secure messaging. */
    public boolean lrp;

    /**
     * @param uid   seven-byte UID
     * @param isoId ISO identifier of the application, most significant byte first
     */
    public DESFireLightCard(byte[] uid, byte[] dfName, byte[] isoId) {
        super(uid, VERSION, VERSION, new Application(new byte[0], new byte[]{0x3F, 0x00}, 0));
        applications.add(new Application(dfName, isoId, 5));
    }

    /** The card's application. */
    public Application application() {
        return applications.get(0);
    }

    @Override
    protected byte[] command(int ins, byte[] data) {
        if (ins == 0x5C) {
            return setConfiguration(data);
        }
        if (lrp && (ins == 0x71 || ins == 0x77)) {
            return LrpSession.authenticate(this, ins, data);
        }
        return super.command(ins, data);
    }

    /**
     * SetConfiguration (5C, with the application master key, data in full mode): option, then its
     * data. The card keeps each; it applies the ATS (02: TL, T0, the interface bytes T0 names, then
     * the historical bytes) and SAK (03) that the tag reports from then on, LRP in the capability
     * data (05: PDCap2.1 bit 1 of its 10 bytes), the application's DF name and identifier (06:
     * 80 | name length, name, identifier at 17), the file renaming (08: option, old and new number,
     * with option bit 0 the new identifier, with bit 1 a second file) and a value file's
     * configuration (09: file, lower and upper limit, value, bit 0 limited credit, bit 1 free GetValue).
     */
    private byte[] setConfiguration(byte[] data) {
        masterKeySession();
        byte[] in = open(0x5C, data, 1, FULL, -1);
        byte[] d = Arrays.copyOfRange(in, 1, in.length);
        switch (in[0]) {
            // These options are only recorded in configuration; on a real DESFire Light they
            // change how the card behaves, but here nothing else changes.
            case 0x00:
            case 0x04:
            case 0x0A:
            case 0x0B:
                break;
            case 0x02: {
                int start = 2 + Integer.bitCount(d.length > 1 ? d[1] & 0x70 : 0);
                if (d.length < 2 || d[0] != d.length || start > d.length) {
                    throw refuse(PARAMETER_ERROR);
                }
                techExtras[1].putByteArray(IsoDep.EXTRA_HIST_BYTES, Arrays.copyOfRange(d, start, d.length));
                break;
            }
            case 0x03:
                techExtras[0].putShort(NfcA.EXTRA_SAK, (short) (expect(d, 2)[0] & 0xFF));
                break;
            case 0x05:
                lrp |= (expect(d, 10)[4] & 0x02) != 0;
                break;
            case 0x06:
                expect(d, 19);
                application().dfName = Arrays.copyOfRange(d, 1, 1 + (d[0] & 0x1F));
                application().isoId = (d[0] & 0x80) != 0 ? new byte[]{d[18], d[17]} : application().isoId;
                break;
            case 0x08:
                rename(d);
                break;
            case 0x09: {
                CardFile file = file(expect(d, 14)[0]);
                if (file.type != VALUE) {
                    throw refuse(PARAMETER_ERROR);
                }
                file.lowerLimit = number(d, 1, 4);
                file.upperLimit = number(d, 5, 4);
                file.value = number(d, 9, 4);
                file.limitedCredit = (d[13] & 1) != 0;
                file.freeGetValue = (d[13] & 2) != 0;
                break;
            }
            default:
                throw refuse(PARAMETER_ERROR);
        }
        configuration.put((int) in[0], d);
        return seal(new byte[0], MAC);
    }

    private static byte[] expect(byte[] data, int length) {
        if (data.length != length) {
            throw refuse(LENGTH_ERROR);
        }
        return data;
    }

    private void rename(byte[] d) {
        int files = (d[0] & 2) != 0 ? 2 : 1;
        int step = (d[0] & 1) != 0 ? 4 : 2;
        expect(d, 1 + files * step);
        for (int i = 1; i < d.length; i += step) {
            CardFile file = file(d[i]);
            if (application().files.containsKey(d[i + 1] & 0xFF) && d[i] != d[i + 1]) {
                throw refuse(DUPLICATE_ERROR);
            }
            application().files.remove(d[i] & 0xFF);
            application().files.put(d[i + 1] & 0xFF, file);
            file.isoId = step == 4 ? new byte[]{d[i + 3], d[i + 2]} : file.isoId;
        }
    }
}
