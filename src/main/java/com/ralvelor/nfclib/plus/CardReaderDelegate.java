package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The MIFARE Plus EV1 commands of a card: GetVersion, the security level switches of the card and
 * of single sectors, layer 4 activation, ISO select and external authenticate, and the SL3 helper.
 * A sector switch is taken as an AES authentication whose part 1 is "7A SwitchKeyNo(2) n
 * KeyBNo(2) x n", naming the AES key B of each sector to switch, with the sector switch key XOR
 * those keys B as its key; this frame and the key numbers 9006 / 9007 are not confirmed against
 * the data sheet's text.
 */
class CardReaderDelegate extends CardBase implements IPlusEV1SL3 {
    /**
     * Key numbers go out LSB first: 9006 as 06 90.
     */
    static final int SL3_SECTOR_SWITCH_KEY = 0x9006;
    static final int SL1SL3_MIX_SECTOR_SWITCH_KEY = 0x9007;

    private final ISOCommands iso;

    CardReaderDelegate(CustomModules modules) {
        super(modules);
        // ISOCommands shares this card's modules.
        iso = new ISOCommands(modules);
    }

    /** GetVersion (60, then AF while the card answers AF): hardware, software and production data. */
    public byte[] getVersion() {
        byte[] version = new byte[0];
        byte[] answer = transceive(new byte[]{0x60});
        // Each AF frame adds its data, less the status byte; the first other status ends the loop.
        while (answer != null && answer.length > 0 && answer[0] == (byte) 0xAF) {
            version = CustomModules.getUtility().append(version, Arrays.copyOfRange(answer, 1, answer.length));
            answer = transceive(new byte[]{(byte) 0xAF});
        }
        if (answer == null || answer.length == 0 || answer[0] != (byte) 0x90) {
            throw new PICCException("GetVersion refused");
        }
        // The closing 90 frame's data is appended too: AF 11, AF 22, 90 33 give 11 22 33.
        return CustomModules.getUtility().append(version, Arrays.copyOfRange(answer, 1, answer.length));
    }

    private void switchSectors(int switchKeyNo, IKeyData switchKey, Map<Integer, IKeyData> keysB) {
        // Two key-number bytes per sector; the count byte keeps only the low 8 bits of the map
        // size.
        byte[] part1 = new byte[4 + 2 * keysB.size()];
        // The key starts as the switch key's bytes, and each sector's key B is XORed into it.
        byte[] key = switchKey.getKey().getEncoded();
        part1[0] = 0x7A;
        part1[1] = (byte) switchKeyNo;
        part1[2] = (byte) (switchKeyNo >> 8);
        part1[3] = (byte) keysB.size();
        int offset = 4;
        // A TreeMap sorts the sectors, so key numbers go out in ascending sector order whatever
        // the map's order; a null sector throws.
        for (Map.Entry<Integer, IKeyData> sector : new TreeMap<>(keysB).entrySet()) {
            // Key B number of a sector: sector 0 gives 4001, sector 3 gives 4007.
            int keyNo = 0x4001 + 2 * sector.getKey();
            part1[offset++] = (byte) keyNo;
            part1[offset++] = (byte) (keyNo >> 8);
            key = CustomModules.getUtility().xor(key, sector.getValue().getKey().getEncoded());
        }
        // Run as a first authentication, so the answer carries TI before RndA'. An empty map sends
        // 7A, the key number and 00, with the switch key alone.
        authenticate(part1, modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC)
                .getKeyInfo(key), true);
    }

    public void switchSectorsToSL3(IKeyData switchKey, Map<Integer, IKeyData> keysB) {
        switchSectors(SL3_SECTOR_SWITCH_KEY, switchKey, keysB);
    }

    /** Switches one sector to security level 3. */
    public void switchSectorToSL3(IKeyData switchKey, int sector, IKeyData keyB) {
        switchSectors(SL3_SECTOR_SWITCH_KEY, switchKey, Collections.singletonMap(sector, keyB));
    }

    /** Switches the listed sectors to SL1/SL3 mixed mode. */
    public void switchSectorsToSL1SL3Mix(IKeyData switchKey, Map<Integer, IKeyData> keysB) {
        switchSectors(SL1SL3_MIX_SECTOR_SWITCH_KEY, switchKey, keysB);
    }

    public void switchSectorToSL1SL3Mix(IKeyData switchKey, int sector, IKeyData keyB) {
        switchSectors(SL1SL3_MIX_SECTOR_SWITCH_KEY, switchKey, Collections.singletonMap(sector, keyB));
    }

    public void isoSelect(byte[] appName, IKeyData keyData) {
        iso.isoSelect(appName, keyData);
    }

    public void isoExternalAuthenticate(IKeyData keyData) {
        iso.isoExternalAuthenticate(keyData);
    }

    /** Refused: no frame for it in the files or the public data sheet. */
    public void enableLayer4() {
        throw new NotSupportedException("enableLayer4Activation");
    }

    /** Refused: no frame for it in the files or the public data sheet. */
    public void disableLayer4() {
        throw new NotSupportedException("disableLayer4Activation");
    }

    /** RATS (ISO/IEC 14443-4: E0, FSDI 8 = 256 bytes, CID 0). @return the card's ATS */
    public byte[] activateLayer4() {
        // Sent through transceive, not command: the ATS comes back whole, with no status check.
        return transceive(new byte[]{(byte) 0xE0, (byte) 0x80});
    }

    /** Refused: no frame for it in the files or the public data sheet. */
    public void proximityCheck(IKeyData keyData, int rndC) {
        throw new NotSupportedException("proximityCheck");
    }

    /** Refused: needs the SL3 secure messaging, which the files do not hold. */
    @Override
    public byte[] commitReaderIDWithTMRIPrev(int lenTMRIPrev, byte[] TMRIPrev) {
        throw new NotSupportedException("commitReaderIDWithTMRIPrev");
    }

    /** Refused: needs the SL3 secure messaging, which the files do not hold. */
    @Override
    public void commitReaderID(int lenTMR, byte[] TMR) {
        throw new NotSupportedException("commitReaderID");
    }
}
