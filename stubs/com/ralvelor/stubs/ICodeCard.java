/*
 * Stand-in for an NXP ICODE SLI-L or SLI-S label (ISO 15693, reached through NfcV): not a real card.
 * It holds the UID, the user blocks and their locks, the page protection of the SLI-S, EAS, EAS ID,
 * AFI, DSFID, the 32-bit passwords with their locks, the privacy and destroyed states and the EPC of
 * the SLI-S. It answers the ISO 15693 and custom commands the library sends as the ICODE datasheets
 * describe them: a password arrives XORed with the last random number (taken twice), is valid until
 * the card is selected again, and opens what it guards. What the card refuses gets the error flag
 * and an ISO 15693 error code; a card in privacy mode answers only GET RANDOM NUMBER and SET
 * PASSWORD, and a destroyed one stays silent.
 */
package com.ralvelor.stubs;

import static com.ralvelor.stubs.DESFireFamilyCard.concat;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ICodeCard extends StubCard {
    private static final int READ = 0x01, WRITE = 0x02, PRIVACY = 0x04, DESTROY = 0x08, EAS_AFI = 0x10;
    private static final byte NOT_SUPPORTED = 0x01, UNKNOWN_ERROR = 0x0F, BLOCK_NOT_AVAILABLE = 0x10,
            ALREADY_LOCKED = 0x11, LOCKED = 0x12;
    private static final byte[] OK = {0x00};
    private final SecureRandom random = new SecureRandom();
    private final byte[] epc;
    private final byte[] memory;
    private final boolean[] blockLocked;
    private final byte[] pageProtection;
    private final boolean[] pageProtectionLocked;
    private final byte[] easSequence = new byte[32];
    private final Map<Integer, byte[]> passwords = new HashMap<>();
    private final Set<Integer> passwordLocked = new HashSet<>();
    private final Set<Integer> passwordGiven = new HashSet<>();
    private byte[] easId = new byte[2];
    private byte[] lastRandom;
    private byte afi, dsfid;
    private boolean afiLocked, dsfidLocked, eas, easLocked, easAfiProtected, sixtyFourBit;
    private boolean privacy, destroyed, quiet, selected;

    /**
     * @param uid eight-byte UID as the tag gives it, least significant byte first (E0 last)
     * @param epc the 12-byte EPC of an SLI-S (40 blocks); null for an SLI-L (8 blocks)
     */
    public ICodeCard(byte[] uid, byte[] epc) {
        super(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()});
        this.epc = epc;
        int blocks = epc != null ? 40 : 8;
        memory = new byte[blocks * 4];
        blockLocked = new boolean[blocks];
        pageProtection = new byte[blocks / 4];
        pageProtectionLocked = new boolean[blocks / 4];
        random.nextBytes(easSequence);
        for (int id : epc != null ? new int[]{READ, WRITE, PRIVACY, DESTROY, EAS_AFI} : new int[]{PRIVACY, DESTROY, EAS_AFI}) {
            passwords.put(id, new byte[4]);
        }
    }

    /** The session ends: given passwords, the random number, quiet and selected states. */
    @Override
    protected void wake() {
        passwordGiven.clear();
        lastRandom = null;
        quiet = false;
        selected = false;
    }

    @Override
    protected byte[] answer(byte[] c) {
        if (destroyed || c.length < 2) {
            return null;
        }
        int flags = c[0] & 0xFF;
        int code = c[1] & 0xFF;
        int at = 2;
        if (code >= 0xA0 && code <= 0xDF) {
            if (c.length < 3 || c[2] != 0x04) {
                return null;
            }
            at = 3;
        }
        // The number-of-slots flag is ignored here: the card answers at once, as for a single
        // slot, whereas ISO 15693 has a 16-slot inventory answer in the slot its UID bits pick.
        if ((flags & 0x04) != 0) {
            return privacy || quiet ? null : inventory(code, flags, Arrays.copyOfRange(c, at, c.length));
        }
        if ((flags & 0x20) != 0) {
            if (c.length < at + 8 || !Arrays.equals(Arrays.copyOfRange(c, at, at + 8), uid())) {
                return null;
            }
            at += 8;
        } else if ((flags & 0x10) != 0 ? !selected : quiet) {
            return null;
        }
        if (privacy && code != 0xB2 && code != 0xB3) {
            return null;
        }
        return command(code, flags, Arrays.copyOfRange(c, at, c.length));
    }

    /** Inventory (0x01) and (fast) inventory page read (0xB0, 0xB1): AFI and mask must match. */
    private byte[] inventory(int code, int flags, byte[] params) {
        int at = 0;
        if ((flags & 0x10) != 0 && params[at++] != 0 && params[0] != afi) {
            return null;
        }
        int maskBits = params[at++] & 0xFF;
        if (!matches(uid(), params, at, maskBits)) {
            return null;
        }
        at += (maskBits + 7) / 8;
        if (code == 0x01) {
            return concat(new byte[]{0x00, dsfid}, uid());
        }
        if (code != 0xB0 && code != 0xB1) {
            return null;
        }
        int first = params[at] & 0xFF;
        int count = (params[at + 1] & 0xFF) + 1;
        if (first + count > pageProtection.length) {
            return null;
        }
        for (int page = first; page < first + count; page++) {
            if (readProtected(page)) {
                return null;
            }
        }
        return concat(OK, Arrays.copyOfRange(memory, first * 16, (first + count) * 16));
    }

    /** The first bits of value (least significant bit of its first byte first) equal the mask's. */
    private static boolean matches(byte[] value, byte[] mask, int maskAt, int bits) {
        for (int i = 0; i < bits; i++) {
            if (((value[i / 8] >> (i % 8)) & 1) != ((mask[maskAt + i / 8] >> (i % 8)) & 1)) {
                return false;
            }
        }
        return true;
    }

    private byte[] command(int code, int flags, byte[] params) {
        switch (code) {
            case 0x02:
                quiet = true;
                selected = false;
                return null;
            case 0x22:
                return lockBlock(params[0] & 0xFF);
            case 0x25:
                selected = true;
                return OK;
            case 0x26:
                selected = false;
                quiet = false;
                return OK;
            case 0x27:
            case 0x28:
                if (easAfiRefused()) {
                    return error(UNKNOWN_ERROR);
                }
                if (afiLocked) {
                    return error(code == 0x27 ? LOCKED : ALREADY_LOCKED);
                }
                afi = code == 0x27 ? params[0] : afi;
                afiLocked = code == 0x28;
                return OK;
            case 0x29:
            case 0x2A:
                if (dsfidLocked) {
                    return error(code == 0x29 ? LOCKED : ALREADY_LOCKED);
                }
                dsfid = code == 0x29 ? params[0] : dsfid;
                dsfidLocked = code == 0x2A;
                return OK;
            case 0xA2:
            case 0xA3:
            case 0xA4:
            case 0xA7:
                return eas(code, params);
            case 0xA5:
                if (!eas || (flags & 0x40) != 0 && !matches(easId, params, 1, params[0] & 0xFF)) {
                    return null;
                }
                return concat(OK, (flags & 0x40) != 0 ? easId : easSequence);
            case 0xA6:
                return guarded(EAS_AFI, () -> easAfiProtected = true);
            case 0xA8:
                return epc == null ? error(NOT_SUPPORTED) : concat(OK, epc);
            case 0xB2:
                lastRandom = new byte[2];
                random.nextBytes(lastRandom);
                return concat(OK, lastRandom);
            case 0xB3:
                return setPassword(params[0] & 0xFF, Arrays.copyOfRange(params, 1, params.length));
            case 0xB4:
                return passwordLocked.contains(params[0] & 0xFF) ? error(LOCKED)
                        : guarded(params[0] & 0xFF, () -> passwords.put(params[0] & 0xFF, Arrays.copyOfRange(params, 1, 5)));
            case 0xB5:
                return passwordLocked.contains(params[0] & 0xFF) ? error(ALREADY_LOCKED)
                        : guarded(params[0] & 0xFF, () -> passwordLocked.add(params[0] & 0xFF));
            case 0xB6:
            case 0xB7:
                return protectPage(code, params);
            case 0xB8:
                return protectionStatus(params[0] & 0xFF, (params[1] & 0xFF) + 1);
            case 0xB9:
                return guarded(DESTROY, () -> destroyed = true);
            case 0xBA:
                return guarded(PRIVACY, () -> {
                    privacy = true;
                    passwordGiven.remove(PRIVACY);
                });
            case 0xBB:
                return epc != null && passwordGiven.contains(READ) ? guarded(WRITE, () -> sixtyFourBit = true)
                        : error(UNKNOWN_ERROR);
            // Read and write single block (20, 21), get system information (2B) and the other ISO
            // 15693 commands get "not supported" here, though an ICODE label carries them out.
            default:
                return error(NOT_SUPPORTED);
        }
    }

    /** Runs the change when the password of the given identifier was given in this session. */
    private byte[] guarded(int identifier, Runnable change) {
        if (!passwordGiven.contains(identifier)) {
            return error(UNKNOWN_ERROR);
        }
        change.run();
        return OK;
    }

    private byte[] lockBlock(int block) {
        if (block >= blockLocked.length) {
            return error(BLOCK_NOT_AVAILABLE);
        }
        if (blockLocked[block]) {
            return error(ALREADY_LOCKED);
        }
        blockLocked[block] = true;
        return OK;
    }

    /** With EAS/AFI protection on, changes to EAS and AFI need its password. */
    private boolean easAfiRefused() {
        return easAfiProtected && !passwordGiven.contains(EAS_AFI);
    }

    /** Set EAS, reset EAS, lock EAS, write EAS ID; with EAS/AFI protection on they need its password. */
    private byte[] eas(int code, byte[] params) {
        if (easAfiRefused()) {
            return error(UNKNOWN_ERROR);
        }
        if (code == 0xA7) {
            easId = Arrays.copyOf(params, 2);
        } else if (easLocked) {
            return error(code == 0xA4 ? ALREADY_LOCKED : LOCKED);
        } else if (code == 0xA4) {
            easLocked = true;
        } else {
            eas = code == 0xA2;
        }
        return OK;
    }

    /** The XOR password is the password XORed with the last random number, taken twice. */
    private byte[] setPassword(int identifier, byte[] xored) {
        byte[] password = passwords.get(identifier);
        if (password == null || lastRandom == null || xored.length != 4) {
            return error(UNKNOWN_ERROR);
        }
        byte[] plain = new byte[4];
        for (int i = 0; i < 4; i++) {
            plain[i] = (byte) (xored[i] ^ lastRandom[i % 2]);
        }
        lastRandom = null;
        if (!Arrays.equals(plain, password)) {
            return error(UNKNOWN_ERROR);
        }
        passwordGiven.add(identifier);
        if (identifier == PRIVACY) {
            privacy = false;
        }
        return OK;
    }

    /** Protect page (0xB6) and lock page protection condition (0xB7): both need the read and write passwords. */
    private byte[] protectPage(int code, byte[] params) {
        int page = params[0] & 0xFF;
        if (epc == null) {
            return error(NOT_SUPPORTED);
        }
        if (page >= pageProtection.length) {
            return error(BLOCK_NOT_AVAILABLE);
        }
        if (!passwordGiven.contains(READ) || !passwordGiven.contains(WRITE)) {
            return error(UNKNOWN_ERROR);
        }
        if (pageProtectionLocked[page]) {
            return error(code == 0xB6 ? LOCKED : ALREADY_LOCKED);
        }
        if (code == 0xB6) {
            pageProtection[page] = params[1];
        } else {
            pageProtectionLocked[page] = true;
        }
        return OK;
    }

    /** One byte a block: locked 0x01, read protected 0x02, write protected 0x04, page protection locked 0x08. */
    private byte[] protectionStatus(int first, int count) {
        if (first + count > blockLocked.length) {
            return error(BLOCK_NOT_AVAILABLE);
        }
        byte[] out = new byte[1 + count];
        for (int i = 0; i < count; i++) {
            int page = (first + i) / 4;
            out[1 + i] = (byte) ((blockLocked[first + i] ? 0x01 : 0) | ((pageProtection[page] & 0x01) != 0 ? 0x02 : 0)
                    | ((pageProtection[page] & 0x11) != 0 ? 0x04 : 0) | (pageProtectionLocked[page] ? 0x08 : 0));
        }
        return out;
    }

    /** A page protected for reading while the read password (and the write one in 64-bit mode) is not given. */
    private boolean readProtected(int page) {
        return (pageProtection[page] & 0x01) != 0
                && !(passwordGiven.contains(READ) && (!sixtyFourBit || passwordGiven.contains(WRITE)));
    }

    private static byte[] error(byte code) {
        return new byte[]{0x01, code};
    }
}
