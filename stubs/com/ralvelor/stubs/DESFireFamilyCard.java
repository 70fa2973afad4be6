/*
 * Stand-in engine for the cards of the DESFire family (DESFire Light; NTAG 424/413 DNA, DESFire
 * EV1-EV3C and MIFARE Identity build on it): not a real card. It holds the PICC level and the
 * applications (DF name, ISO identifier, AES keys with versions, files with their settings and
 * contents), answers ISO/IEC 7816-4 wrapped native commands (CLA 90, status 91 xx) and ISO 7816-4
 * commands (CLA 00), and does EV2 authentication and EV2 secure messaging with javax.crypto as the
 * public DESFire EV2 / DESFire Light data sheets describe them. Each card adds its version bytes and
 * its own commands by overriding command() (native) or isoCommand() and calling super for the rest.
 * Whatever it refuses ends the authenticated session, as on the card.
 */
package com.ralvelor.stubs;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class DESFireFamilyCard extends StubCard {
    /** Status of native commands (SW1 91). */
    protected static final int ILLEGAL_COMMAND = 0x1C, INTEGRITY_ERROR = 0x1E, NO_SUCH_KEY = 0x40, LENGTH_ERROR = 0x7E,
            PERMISSION_DENIED = 0x9D, PARAMETER_ERROR = 0x9E, AUTHENTICATION_ERROR = 0xAE, BOUNDARY_ERROR = 0xBE,
            FILE_NOT_FOUND = 0xF0;
    /** Communication modes as the file option codes them, and the access right for free access. */
    public static final int PLAIN = 0, MAC = 1, FULL = 3, FREE = 0xE;
    /** File type codes. */
    public static final int STANDARD_DATA = 0, BACKUP_DATA = 1, VALUE = 2;
    public static final int LINEAR_RECORD = 3, CYCLIC_RECORD = 4, TRANSACTION_MAC = 5;
    protected static final int DUPLICATE_ERROR = 0xDE;
    /** Response data longer than this goes in frames, each fetched with 90 AF. */
    private static final int FRAME_SIZE = 240;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A command the card refuses, with the status word it answers. */
    protected static final class Refusal extends RuntimeException {
        final int sw;

        Refusal(int sw) {
            super(null, null, false, false);
            this.sw = sw;
        }
    }

    /** An AES key and its version. */
    public static final class Key {
        byte[] value;
        int version;

        Key(byte[] value, int version) {
            this.value = value.clone();
            this.version = version;
        }
    }

    /** A file: type, communication mode, access rights (key number, FREE or 0xF never), contents. */
    public static class CardFile {
        public final int type;
        public int commMode, read, write, readWrite, change;
        public byte[] isoId;
        public byte[] data;
        public int value, lowerLimit, upperLimit, limitedCreditValue;
        public boolean limitedCredit, freeGetValue;
        public int recordSize, maxRecords, tmKeyVersion;
        /** The records, oldest first; the transaction MAC key and the reader ID of the last transaction. */
        public List<byte[]> records = new ArrayList<>();
        public byte[] tmKey, readerId = new byte[16];
        boolean appended;

        public CardFile(int type, byte[] isoId, int commMode, int read, int write, int readWrite, int change) {
            this.type = type;
            this.isoId = isoId;
            this.commMode = commMode;
            this.read = read;
            this.write = write;
            this.readWrite = readWrite;
            this.change = change;
        }

        /** The answer to GetFileSettings. */
        protected byte[] settings() {
            byte[] head = {(byte) type, (byte) commMode, (byte) (readWrite << 4 | change), (byte) (read << 4 | write)};
            if (type == VALUE) {
                return concat(head, le(lowerLimit, 4), le(upperLimit, 4), le(limitedCreditValue, 4),
                        new byte[]{(byte) ((limitedCredit ? 1 : 0) | (freeGetValue ? 2 : 0))});
            }
            if (type == LINEAR_RECORD || type == CYCLIC_RECORD) {
                return concat(head, le(recordSize, 3), le(maxRecords, 3), le(records.size(), 3));
            }
            if (type == TRANSACTION_MAC) {
                return concat(head, new byte[]{2, (byte) tmKeyVersion});
            }
            return concat(head, le(data.length, 3));
        }

        /** The working copy a transaction changes. */
        CardFile copy() {
            CardFile copy = new CardFile(type, isoId, commMode, read, write, readWrite, change);
            copy.data = data == null ? null : data.clone();
            copy.value = value;
            for (byte[] record : records) {
                copy.records.add(record.clone());
            }
            return copy;
        }
    }

    /** An application, or the PICC level: DF name, ISO identifier, keys and files. */
    public static class Application {
        public byte[] dfName;
        public byte[] isoId;
        public final Key[] keys;
        public final TreeMap<Integer, CardFile> files = new TreeMap<>();

        /** @param keyCount its AES keys, all zero with version 0 */
        public Application(byte[] dfName, byte[] isoId, int keyCount) {
            this.dfName = dfName;
            this.isoId = isoId;
            keys = new Key[keyCount];
            for (int i = 0; i < keyCount; i++) {
                keys[i] = new Key(new byte[16], 0);
            }
        }

        public void setKey(int keyNo, byte[] value, int version) {
            keys[keyNo] = new Key(value, version);
        }

        public CardFile addDataFile(int fileNo, byte[] isoId, int size, int commMode, int read, int write,
                                    int readWrite, int change) {
            CardFile file = new CardFile(STANDARD_DATA, isoId, commMode, read, write, readWrite, change);
            file.data = new byte[size];
            files.put(fileNo, file);
            return file;
        }

        public CardFile addBackupDataFile(int fileNo, int size, int commMode, int read, int write, int readWrite,
                                          int change) {
            CardFile file = new CardFile(BACKUP_DATA, null, commMode, read, write, readWrite, change);
            file.data = new byte[size];
            files.put(fileNo, file);
            return file;
        }

        public CardFile addRecordFile(int fileNo, byte[] isoId, boolean cyclic, int recordSize, int maxRecords,
                                      int commMode, int read, int write, int readWrite, int change) {
            CardFile file = new CardFile(cyclic ? CYCLIC_RECORD : LINEAR_RECORD, isoId, commMode, read, write, readWrite, change);
            file.recordSize = recordSize;
            file.maxRecords = maxRecords;
            files.put(fileNo, file);
            return file;
        }

        public CardFile addValueFile(int fileNo, int commMode, int read, int write, int readWrite, int change,
                                     int lowerLimit, int upperLimit, int value, int limitedCreditValue,
                                     boolean limitedCredit, boolean freeGetValue) {
            CardFile file = new CardFile(VALUE, null, commMode, read, write, readWrite, change);
            file.lowerLimit = lowerLimit;
            file.upperLimit = upperLimit;
            file.value = value;
            file.limitedCreditValue = limitedCreditValue;
            file.limitedCredit = limitedCredit;
            file.freeGetValue = freeGetValue;
            files.put(fileNo, file);
            return file;
        }
    }

    /**
     * An EV2 session with AES: the key it was opened with, TI, CmdCtr and the session keys. Another
     * secure messaging (LRP) extends it and replaces mac() and cipher().
     */
    protected static class Session {
        protected final int keyNo;
        protected final byte[] ti;
        protected int counter;
        protected final byte[] encKey;
        protected final byte[] macKey;

        protected Session(int keyNo, byte[] ti, int counter, byte[] encKey, byte[] macKey) {
            this.keyNo = keyNo;
            this.ti = ti;
            this.counter = counter;
            this.encKey = encKey;
            this.macKey = macKey;
        }

        /** MACt: the odd bytes of the CMAC under the session MAC key. */
        protected byte[] mac(byte[] message) {
            return truncated(cmac(macKey, message));
        }

        /**
         * Full mode's cipher: AES-CBC under the session encryption key with IV = E(A5 5A || TI || CmdCtr
         * || 00..00) for a command, 5A A5 for a response.
         */
        protected byte[] cipher(byte[] data, boolean command, boolean encrypt) {
            byte[] label = command ? new byte[]{(byte) 0xA5, 0x5A} : new byte[]{0x5A, (byte) 0xA5};
            return cbc(encKey, aes(encKey, Arrays.copyOf(concat(label, ti, le(counter, 2)), 16)), data, encrypt);
        }
    }

    private final byte[] version;
    private final byte[] signature = new byte[56];
    public final Application picc;
    public final List<Application> applications = new ArrayList<>();
    protected Application selected;
    protected CardFile selectedFile;
    protected Session session;
    /** What the next 90 AF frame gets: the rest of a chained answer or part 2 of an authentication. */
    protected Function<byte[], byte[]> nextFrame;
    /** The transaction: working copies of the backup, value and record files it changed, its MAC input, reader ID. */
    protected final Map<CardFile, CardFile> pending = new IdentityHashMap<>();
    protected byte[] tmi, tmri;

    /**
     * @param hardware the hardware part of the GetVersion answer (7 bytes)
     * @param software its software part (7 bytes); the production part is the UID, then zeros
     */
    protected DESFireFamilyCard(byte[] uid, byte[] hardware, byte[] software, Application picc) {
        super(uid, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA(0x20, new byte[]{0x44, 0x03}), IsoDepCard.isoDep(new byte[]{(byte) 0x80})});
        version = concat(hardware, software, uid, new byte[7]);
        this.picc = picc;
        RANDOM.nextBytes(signature);
    }

    /** The originality signature the maker wrote into the card (random bytes here). */
    public byte[] signature() {
        return signature.clone();
    }

    @Override
    protected void wake() {
        selected = picc;
        selectedFile = null;
        session = null;
        nextFrame = null;
        endTransaction();
    }

    @Override
    protected byte[] answer(byte[] apdu) {
        Function<byte[], byte[]> continuation = nextFrame;
        nextFrame = null;
        try {
            if (apdu.length < 4 || apdu.length > 5 && apdu.length != 5 + (apdu[4] & 0xFF) && apdu.length != 6 + (apdu[4] & 0xFF)) {
                throw new Refusal(0x6700);
            }
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + data.length ? apdu[apdu.length - 1] & 0xFF : 0;
            if (apdu[0] == (byte) 0x90) {
                int ins = apdu[1] & 0xFF;
                if (apdu[2] != 0 || apdu[3] != 0) {
                    throw refuse(PARAMETER_ERROR);
                }
                byte[] out = ins == 0xAF && continuation != null ? continuation.apply(data) : frames(command(ins, data));
                return concat(out, new byte[]{(byte) 0x91, (byte) (nextFrame != null ? 0xAF : 0x00)});
            }
            if (apdu[0] == 0) {
                return concat(isoCommand(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le), new byte[]{(byte) 0x90, 0});
            }
            throw new Refusal(0x6E00);
        } catch (Refusal refusal) {
            session = null;
            nextFrame = null;
            endTransaction();
            return new byte[]{(byte) (refusal.sw >> 8), (byte) refusal.sw};
        }
    }

    protected static Refusal refuse(int status) {
        return new Refusal(0x9100 | status);
    }

    /** A native command; a card overrides it for its own commands and calls super for the rest. */
    protected byte[] command(int ins, byte[] data) {
        switch (ins) {
            case 0x60:
                return getVersion(data);
            case 0x71:
            case 0x77:
                return authenticate(ins, data);
            case 0x64:
                return seal(new byte[]{(byte) key(open(ins, data, 1, sessionMode(), 1)[0]).version}, sessionMode());
            case 0x6F:
            case 0x61:
                return fileIds(ins == 0x61, open(ins, data, 0, sessionMode(), 0));
            case 0xF5:
                return seal(file(open(ins, data, 1, sessionMode(), 1)[0]).settings(), sessionMode());
            case 0x5F:
                return changeFileSettings(data);
            case 0xC4:
                return changeKey(data);
            case 0xAD:
            case 0x8D:
                return readOrWriteData(ins, data);
            case 0x6C:
            case 0x0C:
            case 0xDC:
            case 0x1C:
                return value(ins, data);
            case 0x51:
                if (session == null) {
                    throw refuse(AUTHENTICATION_ERROR);
                }
                open(ins, data, 0, FULL, 0);
                return seal(uid(), FULL);
            case 0xC7:
            case 0xA7:
                return commitOrAbort(ins, data);
            case 0x8B:
            case 0xBA:
                return writeRecord(ins, data);
            case 0xAB:
                return readRecords(data);
            case 0xEB:
                return clearRecordFile(data);
            case 0xCE:
                return createTransactionMacFile(data);
            case 0xDF:
                return deleteTransactionMacFile(data);
            case 0xC8:
                return commitReaderId(data);
            case 0x3C:
                if (open(ins, data, 1, session == null ? PLAIN : FULL, 1)[0] != 0) {
                    throw refuse(PARAMETER_ERROR);
                }
                return seal(signature, session == null ? PLAIN : FULL);
            default:
                throw refuse(ILLEGAL_COMMAND);
        }
    }

    /** An ISO/IEC 7816-4 command; its answer goes with 90 00. */
    protected byte[] isoCommand(int ins, int p1, int p2, byte[] data, int le) {
        switch (ins) {
            case 0xA4:
                return select(p1, data);
            case 0xB0:
            case 0xD6: {
                CardFile file = (p1 & 0x80) != 0 ? shortFile(p1 & 0x1F) : selectedFile;
                int offset = (p1 & 0x80) != 0 ? p2 : (p1 & 0x7F) << 8 | p2;
                if (file == null) {
                    throw new Refusal(0x6986);
                }
                if (file.type != STANDARD_DATA && file.type != BACKUP_DATA) {
                    throw new Refusal(0x6981);
                }
                if (ins == 0xB0 ? file.read != FREE && file.readWrite != FREE : file.write != FREE && file.readWrite != FREE) {
                    throw new Refusal(0x6982);
                }
                int length = ins == 0xD6 ? data.length : le == 0 ? file.data.length - offset : le;
                if (offset + length > file.data.length || length < 0) {
                    throw new Refusal(0x6B00);
                }
                selectedFile = file;
                if (ins == 0xD6) {
                    System.arraycopy(data, 0, file.data, offset, length);
                    return new byte[0];
                }
                return Arrays.copyOfRange(file.data, offset, offset + length);
            }
            default:
                throw new Refusal(0x6D00);
        }
    }

    /** MAC mode while a session is open, else plain: GetVersion, GetKeyVersion, GetFileSettings, GetFileIDs. */
    protected int sessionMode() {
        return session == null ? PLAIN : MAC;
    }

    /**
     * The command data as the card reads it: in a session, MAC mode checks and drops the MAC, full
     * mode also deciphers what follows the header; then its length must be the expected one (-1: any).
     */
    protected byte[] open(int ins, byte[] data, int headerLength, int mode, int expectedLength) {
        byte[] in = data;
        if (session != null && mode != PLAIN) {
            if (data.length < headerLength + 8) {
                throw refuse(LENGTH_ERROR);
            }
            byte[] body = Arrays.copyOf(data, data.length - 8);
            if (!Arrays.equals(session.mac(concat(new byte[]{(byte) ins}, le(session.counter, 2), session.ti, body)),
                    Arrays.copyOfRange(data, data.length - 8, data.length))) {
                throw refuse(INTEGRITY_ERROR);
            }
            in = body;
            if (mode == FULL && body.length > headerLength) {
                byte[] enciphered = Arrays.copyOfRange(body, headerLength, body.length);
                if (enciphered.length % 16 != 0) {
                    throw refuse(LENGTH_ERROR);
                }
                in = concat(Arrays.copyOf(body, headerLength),
                        unpad(session.cipher(enciphered, true, false)));
            }
        }
        if (expectedLength >= 0 && in.length != expectedLength) {
            throw refuse(LENGTH_ERROR);
        }
        return in;
    }

    /** The answer's data as the card sends it: in a session the counter moves on, then MAC or full mode. */
    protected byte[] seal(byte[] data, int mode) {
        if (session == null) {
            return data;
        }
        session.counter++;
        if (mode == PLAIN) {
            return data;
        }
        byte[] out = mode == FULL && data.length > 0 ? session.cipher(pad(data), false, true) : data;
        return concat(out, session.mac(concat(new byte[]{0}, le(session.counter, 2), session.ti, out)));
    }

    /** The mode of a file command that one of the rights allows: plain if free, the file's with its key. */
    protected int access(CardFile file, int... rights) {
        for (int right : rights) {
            if (right == FREE) {
                return PLAIN;
            }
        }
        if (session == null) {
            throw refuse(AUTHENTICATION_ERROR);
        }
        for (int right : rights) {
            if (right == session.keyNo) {
                return file.commMode;
            }
        }
        throw refuse(PERMISSION_DENIED);
    }

    protected Key key(int keyNo) {
        if (keyNo < 0 || keyNo >= selected.keys.length) {
            throw refuse(NO_SUCH_KEY);
        }
        return selected.keys[keyNo];
    }

    protected CardFile file(int fileNo) {
        CardFile file = selected.files.get(fileNo);
        if (file == null) {
            throw refuse(FILE_NOT_FOUND);
        }
        return file;
    }

    protected byte[] frames(byte[] out) {
        if (out.length <= FRAME_SIZE) {
            return out;
        }
        nextFrame = next -> frames(Arrays.copyOfRange(out, FRAME_SIZE, out.length));
        return Arrays.copyOf(out, FRAME_SIZE);
    }

    /** Three frames: hardware, software, then production part (with the MAC in a session). */
    protected byte[] getVersion(byte[] data) {
        open(0x60, data, 0, sessionMode(), 0);
        byte[] out = seal(version, sessionMode());
        nextFrame = next -> {
            nextFrame = last -> Arrays.copyOfRange(out, 14, out.length);
            return Arrays.copyOfRange(out, 7, 14);
        };
        return Arrays.copyOf(out, 7);
    }

    /**
     * AuthenticateEV2First (71: key number, capability length, capabilities) and NonFirst (77: key
     * number). Part 2 must hold E(K, RndA || RndB <<< 8); the card then answers E(K, TI || RndA <<< 8
     * || PDcap2 || PCDcap2), or E(K, RndA <<< 8) for NonFirst, which keeps TI and CmdCtr.
     */
    protected byte[] authenticate(int ins, byte[] data) {
        boolean first = ins == 0x71;
        if (first ? data.length < 2 || data.length != 2 + data[1] : data.length != 1) {
            throw refuse(LENGTH_ERROR);
        }
        Session previous = session;
        if (!first && previous == null) {
            throw refuse(PERMISSION_DENIED);
        }
        int keyNo = data[0];
        byte[] key = key(keyNo).value;
        session = null;
        byte[] rndB = random(16);
        nextFrame = part2 -> {
            if (part2.length != 32) {
                throw refuse(LENGTH_ERROR);
            }
            byte[] plain = cbc(key, new byte[16], part2, false);
            byte[] rndA = Arrays.copyOf(plain, 16);
            if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(rndB))) {
                throw refuse(AUTHENTICATION_ERROR);
            }
            byte[] ti = first ? random(4) : previous.ti;
            session = new Session(keyNo, ti, first ? 0 : previous.counter,
                    cmac(key, sessionVector(0xA5, 0x5A, rndA, rndB)), cmac(key, sessionVector(0x5A, 0xA5, rndA, rndB)));
            return cbc(key, new byte[16], first ? concat(ti, rotate(rndA), new byte[12]) : rotate(rndA), true);
        };
        return cbc(key, new byte[16], rndB, true);
    }

    protected byte[] fileIds(boolean iso, byte[] in) {
        byte[] out = new byte[0];
        for (Integer fileNo : selected.files.keySet()) {
            byte[] isoId = selected.files.get(fileNo).isoId;
            if (!iso) {
                out = concat(out, new byte[]{fileNo.byteValue()});
            } else if (isoId != null) {
                out = concat(out, new byte[]{isoId[1], isoId[0]});
            }
        }
        return seal(out, sessionMode());
    }

    /** ChangeFileSettings: file number, then file option and access rights, full mode unless free. */
    protected byte[] changeFileSettings(byte[] data) {
        CardFile file = file(data.length > 0 ? data[0] : -1);
        int mode = access(file, file.change) == PLAIN && file.change == FREE ? PLAIN : FULL;
        byte[] in = open(0x5F, data, 1, mode, 4);
        file.commMode = in[1] & 3;
        file.readWrite = in[2] >> 4 & 0xF;
        file.change = in[2] & 0xF;
        file.read = in[3] >> 4 & 0xF;
        file.write = in[3] & 0xF;
        return seal(new byte[0], mode);
    }

    /**
     * ChangeKey with key 0 of the selected application: the key of the session gets NewKey || version;
     * another key (NewKey XOR OldKey) || version || CRC32(NewKey). Changing the session's key ends it.
     */
    protected byte[] changeKey(byte[] data) {
        masterKeySession();
        Key key = key(data.length > 0 ? data[0] : -1);
        int keyNo = data[0];
        byte[] in = open(0xC4, data, 1, FULL, keyNo == session.keyNo ? 18 : 22);
        byte[] newKey = Arrays.copyOfRange(in, 1, 17);
        if (keyNo != session.keyNo) {
            for (int i = 0; i < 16; i++) {
                newKey[i] ^= key.value[i];
            }
            if (!Arrays.equals(Arrays.copyOfRange(in, 18, 22), jamCrc(newKey))) {
                throw refuse(INTEGRITY_ERROR);
            }
        }
        selected.keys[keyNo] = new Key(newKey, in[17] & 0xFF);
        if (keyNo == session.keyNo) {
            session = null;
            return new byte[0];
        }
        return seal(new byte[0], MAC);
    }

    /** ReadData (AD) and WriteData (8D): file number, offset (3), length (3), then the data to write. */
    protected byte[] readOrWriteData(int ins, byte[] data) {
        CardFile file = file(data.length > 0 ? data[0] : -1);
        boolean read = ins == 0xAD;
        if (file.type != STANDARD_DATA && file.type != BACKUP_DATA && !(read && file.type == TRANSACTION_MAC)) {
            throw refuse(PARAMETER_ERROR);
        }
        int mode = read ? access(file, file.read, file.readWrite) : access(file, file.write, file.readWrite);
        byte[] in = open(ins, data, 7, mode, -1);
        int offset = number(in, 1, 3);
        int length = number(in, 4, 3);
        if (read && length == 0) {
            length = file.data.length - offset;
        }
        if (in.length != (read ? 7 : 7 + length)) {
            throw refuse(LENGTH_ERROR);
        }
        if (offset + length > file.data.length || length < 0) {
            throw refuse(BOUNDARY_ERROR);
        }
        byte[] out = read ? Arrays.copyOfRange(file.data, offset, offset + length) : new byte[0];
        if (file.type != TRANSACTION_MAC) {
            tmi(concat(new byte[]{(byte) ins}, Arrays.copyOf(in, 7)), read ? out : Arrays.copyOfRange(in, 7, in.length));
        }
        if (read) {
            return seal(out, mode);
        }
        System.arraycopy(in, 7, file.type == BACKUP_DATA ? working(file).data : file.data, offset, length);
        return seal(new byte[0], mode);
    }

    /**
     * GetValue (6C: read, write or read-write right, or free when the file allows it), Credit (0C:
     * read-write), Debit (DC: read, write or read-write), LimitedCredit (1C: write or read-write, up
     * to the limited credit value). The value stays within the file's limits.
     */
    protected byte[] value(int ins, byte[] data) {
        CardFile file = file(data.length > 0 ? data[0] : -1);
        if (file.type != VALUE) {
            throw refuse(PARAMETER_ERROR);
        }
        int mode;
        if (ins == 0x6C) {
            mode = file.freeGetValue ? PLAIN : access(file, file.read, file.write, file.readWrite);
            open(ins, data, 1, mode, 1);
            tmi(concat(new byte[]{(byte) ins, data[0]}, le(file.value, 4)));
            return seal(le(file.value, 4), mode);
        }
        mode = ins == 0x0C ? access(file, file.readWrite) : ins == 0xDC
                ? access(file, file.read, file.write, file.readWrite) : access(file, file.write, file.readWrite);
        byte[] in = open(ins, data, 1, mode, 5);
        long amount = number(in, 1, 4);
        CardFile target = working(file);
        if (amount < 0 || ins == 0x1C && !file.limitedCredit) {
            throw refuse(amount < 0 ? PARAMETER_ERROR : PERMISSION_DENIED);
        }
        long value = ins == 0xDC ? target.value - amount : target.value + amount;
        // Here the limited credit value is fixed when the file is made, and no debit sets it; on
        // the card it comes from the debits of the last transaction.
        if (value < file.lowerLimit || value > file.upperLimit || ins == 0x1C && amount > file.limitedCreditValue) {
            throw refuse(BOUNDARY_ERROR);
        }
        target.value = (int) value;
        tmi(concat(new byte[]{(byte) ins}, in));
        return seal(new byte[0], mode);
    }

    /** ISO SELECT by identifier (P1 00: 3F00 the PICC level, an application, or a file in it) or DF name (04). */
    protected byte[] select(int p1, byte[] data) {
        session = null;
        endTransaction();
        if (p1 == 0x04) {
            for (Application application : applications) {
                if (Arrays.equals(application.dfName, data)) {
                    selected = application;
                    selectedFile = null;
                    return new byte[0];
                }
            }
            throw new Refusal(0x6A82);
        }
        if (p1 != 0) {
            throw new Refusal(0x6A86);
        }
        if (data.length != 2) {
            throw new Refusal(0x6700);
        }
        if (data[0] == 0x3F && data[1] == 0) {
            selected = picc;
            selectedFile = null;
            return new byte[0];
        }
        for (Application application : applications) {
            if (Arrays.equals(application.isoId, data)) {
                selected = application;
                selectedFile = null;
                return new byte[0];
            }
        }
        for (CardFile file : selected.files.values()) {
            if (Arrays.equals(file.isoId, data)) {
                selectedFile = file;
                return new byte[0];
            }
        }
        throw new Refusal(0x6A82);
    }

    /** The file whose ISO identifier ends in the short file identifier. */
    protected CardFile shortFile(int sfi) {
        for (CardFile file : selected.files.values()) {
            if (file.isoId != null && (file.isoId[1] & 0x1F) == sfi) {
                return file;
            }
        }
        throw new Refusal(0x6A82);
    }

    /** The working copy of a file within the transaction: what commit makes valid and abort drops. */
    protected CardFile working(CardFile file) {
        return pending.computeIfAbsent(file, CardFile::copy);
    }

    protected void endTransaction() {
        pending.clear();
        tmi = null;
        tmri = null;
    }

    /**
     * CommitTransaction (C7, option 01: answer TMC || TMV) makes the working copies valid; with a
     * transaction MAC file and MAC input, TMC counts on and TMV = MACt(SesTMMACKey, TMI), and the
     * committed reader ID (mandatory unless the file's write right is F) is kept. AbortTransaction
     * (A7) drops them.
     */
    protected byte[] commitOrAbort(int ins, byte[] data) {
        byte[] in = open(ins, data, 0, sessionMode(), -1);
        if (in.length > (ins == 0xC7 ? 1 : 0)) {
            throw refuse(LENGTH_ERROR);
        }
        CardFile tmac = transactionMacFile();
        byte[] out = new byte[0];
        if (ins == 0xC7) {
            if (tmac != null && tmi != null) {
                if (tmac.write != 0xF && tmri == null) {
                    throw refuse(PERMISSION_DENIED);
                }
                int tmc = number(tmac.data, 0, 4) + 1;
                tmac.data = concat(le(tmc, 4), truncated(cmac(transactionMacKey(tmac, 0x5A, tmc), tmi)));
                tmac.readerId = tmri != null ? tmri : tmac.readerId;
            }
            for (Map.Entry<CardFile, CardFile> entry : pending.entrySet()) {
                entry.getKey().data = entry.getValue().data;
                entry.getKey().value = entry.getValue().value;
                entry.getKey().records = entry.getValue().records;
            }
            if (in.length == 1 && (in[0] & 1) != 0 && tmac != null) {
                out = tmac.data.clone();
            }
        }
        endTransaction();
        return seal(out, sessionMode());
    }

    /** The transaction MAC input gets each part, zero padded to full blocks, when the application has a TMAC file. */
    protected void tmi(byte[]... parts) {
        if (transactionMacFile() == null) {
            return;
        }
        for (byte[] part : parts) {
            tmi = concat(tmi == null ? new byte[0] : tmi, Arrays.copyOf(part, (part.length + 15) / 16 * 16));
        }
    }

    protected CardFile transactionMacFile() {
        for (CardFile file : selected.files.values()) {
            if (file.type == TRANSACTION_MAC) {
                return file;
            }
        }
        return null;
    }

    /** SesTMMACKey (label 5A) or SesTMENCKey (A5): CMAC(TMKey, label || 00 01 00 80 || TMC + 1 || UID). */
    protected byte[] transactionMacKey(CardFile tmac, int label, int tmc) {
        return cmac(tmac.tmKey, concat(new byte[]{(byte) label, 0x00, 0x01, 0x00, (byte) 0x80}, le(tmc, 4), uid()));
    }

    /**
     * CreateTransactionMACFile (CE, with the application master key): file number, option, access
     * rights (the write right is CommitReaderID's), key option 02 (AES), then in full mode the key and
     * its version. One per application.
     */
    protected byte[] createTransactionMacFile(byte[] data) {
        masterKeySession();
        byte[] in = open(0xCE, data, 5, FULL, 22);
        if (selected.files.containsKey(in[0] & 0xFF) || transactionMacFile() != null) {
            throw refuse(DUPLICATE_ERROR);
        }
        if (in[4] != 2) {
            throw refuse(PARAMETER_ERROR);
        }
        CardFile file = new CardFile(TRANSACTION_MAC, null, in[1] & 3, in[3] >> 4 & 0xF, in[3] & 0xF, in[2] >> 4 & 0xF, in[2] & 0xF);
        file.tmKey = Arrays.copyOfRange(in, 5, 21);
        file.tmKeyVersion = in[21] & 0xFF;
        file.data = new byte[12];
        selected.files.put(in[0] & 0xFF, file);
        return seal(new byte[0], MAC);
    }

    /** DeleteTransactionMACFile (DF, with the application master key). */
    protected byte[] deleteTransactionMacFile(byte[] data) {
        masterKeySession();
        byte[] in = open(0xDF, data, 1, MAC, 1);
        if (file(in[0]).type != TRANSACTION_MAC) {
            throw refuse(PARAMETER_ERROR);
        }
        selected.files.remove(in[0] & 0xFF);
        return seal(new byte[0], MAC);
    }

    protected void masterKeySession() {
        if (session == null) {
            throw refuse(AUTHENTICATION_ERROR);
        }
        if (session.keyNo != 0) {
            throw refuse(PERMISSION_DENIED);
        }
    }

    /**
     * CommitReaderID (C8): the reader ID (16) joins the transaction MAC input; in a session the answer
     * is E(SesTMENCKey, reader ID of the last transaction).
     */
    protected byte[] commitReaderId(byte[] data) {
        CardFile tmac = transactionMacFile();
        if (tmac == null || tmac.write == 0xF) {
            throw refuse(PERMISSION_DENIED);
        }
        access(tmac, tmac.write);
        byte[] in = open(0xC8, data, 0, sessionMode(), 16);
        tmi(concat(new byte[]{(byte) 0xC8}, in));
        tmri = in;
        byte[] out = session == null ? new byte[0]
                : aes(transactionMacKey(tmac, 0xA5, number(tmac.data, 0, 4) + 1), tmac.readerId);
        return seal(out, sessionMode());
    }

    protected CardFile recordFile(byte[] data) {
        CardFile file = file(data.length > 0 ? data[0] : -1);
        if (file.type != LINEAR_RECORD && file.type != CYCLIC_RECORD) {
            throw refuse(PARAMETER_ERROR);
        }
        return file;
    }

    /**
     * WriteRecord (8B: file number, offset (3), length (3), data) writes into the record the
     * transaction adds (a full linear file refuses; a full cyclic one drops its oldest record);
     * UpdateRecord (BA) has the record number (3, 0 the newest) after the file number.
     */
    protected byte[] writeRecord(int ins, byte[] data) {
        CardFile file = recordFile(data);
        int mode = access(file, file.write, file.readWrite);
        int header = ins == 0xBA ? 10 : 7;
        byte[] in = open(ins, data, header, mode, -1);
        int offset = number(in, header - 6, 3);
        int length = number(in, header - 3, 3);
        if (in.length != header + length) {
            throw refuse(LENGTH_ERROR);
        }
        CardFile target = working(file);
        if (ins == 0x8B && !target.appended) {
            if (target.records.size() == file.maxRecords && file.type == LINEAR_RECORD) {
                throw refuse(BOUNDARY_ERROR);
            }
            if (target.records.size() == file.maxRecords) {
                target.records.remove(0);
            }
            target.records.add(new byte[file.recordSize]);
            target.appended = true;
        }
        int recordNo = ins == 0xBA ? number(in, 1, 3) : 0;
        if (length == 0 || offset + length > file.recordSize || recordNo >= target.records.size()) {
            throw refuse(BOUNDARY_ERROR);
        }
        System.arraycopy(in, header, target.records.get(target.records.size() - 1 - recordNo), offset, length);
        tmi(concat(new byte[]{(byte) ins}, Arrays.copyOf(in, header)), Arrays.copyOfRange(in, header, in.length));
        return seal(new byte[0], mode);
    }

    /** ReadRecords (AB: file number, record number (3, 0 the newest), count (3, 0 all)): oldest first. */
    protected byte[] readRecords(byte[] data) {
        CardFile file = recordFile(data);
        int mode = access(file, file.read, file.readWrite);
        byte[] in = open(0xAB, data, 7, mode, 7);
        int size = file.records.size();
        int recordNo = number(in, 1, 3);
        int count = number(in, 4, 3) == 0 ? size - recordNo : number(in, 4, 3);
        if (recordNo >= size || recordNo + count > size) {
            throw refuse(BOUNDARY_ERROR);
        }
        byte[] out = new byte[0];
        for (int i = size - recordNo - count; i < size - recordNo; i++) {
            out = concat(out, file.records.get(i));
        }
        tmi(concat(new byte[]{(byte) 0xAB}, in), out);
        return seal(out, mode);
    }

    /** ClearRecordFile (EB, read-write right): the file is empty once the transaction is committed. */
    protected byte[] clearRecordFile(byte[] data) {
        CardFile file = recordFile(data);
        int mode = access(file, file.readWrite);
        byte[] in = open(0xEB, data, 1, mode, 1);
        working(file).records.clear();
        tmi(concat(new byte[]{(byte) 0xEB}, in));
        return seal(new byte[0], mode);
    }

    protected static byte[] sessionVector(int label1, int label2, byte[] rndA, byte[] rndB) {
        byte[] vector = concat(new byte[]{(byte) label1, (byte) label2, 0x00, 0x01, 0x00, (byte) 0x80},
                Arrays.copyOf(rndA, 2), new byte[6], Arrays.copyOfRange(rndB, 6, 16), Arrays.copyOfRange(rndA, 8, 16));
        for (int i = 0; i < 6; i++) {
            vector[8 + i] = (byte) (rndA[2 + i] ^ rndB[i]);
        }
        return vector;
    }

    protected static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int start = out.length;
            out = Arrays.copyOf(out, start + part.length);
            System.arraycopy(part, 0, out, start, part.length);
        }
        return out;
    }

    /** The value in the given number of bytes, least significant first. */
    protected static byte[] le(int value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (value >> 8 * i);
        }
        return out;
    }

    protected static int number(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }

    /** The odd bytes of a MAC (8 of 16). */
    protected static byte[] truncated(byte[] mac) {
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = mac[2 * i + 1];
        }
        return out;
    }

    protected static byte[] rotate(byte[] data) {
        return concat(Arrays.copyOfRange(data, 1, data.length), new byte[]{data[0]});
    }

    protected static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /** DESFire's CRC32: the IEEE CRC without its final inversion, least significant byte first. */
    protected static byte[] jamCrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return le((int) ~crc.getValue(), 4);
    }

    /** ISO/IEC 9797-1 method 2: 80, then zeros to the next block. */
    protected static byte[] pad(byte[] data) {
        byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    protected static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || data[end] != (byte) 0x80) {
            throw refuse(INTEGRITY_ERROR);
        }
        return Arrays.copyOf(data, end);
    }

    protected static byte[] aes(byte[] key, byte[] block) {
        return cbc(key, new byte[16], block, true);
    }

    protected static byte[] cbc(byte[] key, byte[] iv, byte[] data, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-CMAC (NIST SP 800-38B). */
    protected static byte[] cmac(byte[] key, byte[] message) {
        return cmac(block -> aes(key, block), message);
    }

    /** CMAC (NIST SP 800-38B) over the given block cipher. */
    protected static byte[] cmac(UnaryOperator<byte[]> cipher, byte[] message) {
        byte[] k1 = doubled(cipher.apply(new byte[16]));
        int blocks = Math.max(1, (message.length + 15) / 16);
        byte[] last = Arrays.copyOfRange(message, (blocks - 1) * 16, blocks * 16);
        byte[] subkey = k1;
        if (message.length == 0 || message.length % 16 != 0) {
            last[message.length - (blocks - 1) * 16] = (byte) 0x80;
            subkey = doubled(k1);
        }
        byte[] state = new byte[16];
        for (int i = 0; i < blocks; i++) {
            for (int j = 0; j < 16; j++) {
                state[j] ^= i < blocks - 1 ? message[16 * i + j] : (byte) (last[j] ^ subkey[j]);
            }
            state = cipher.apply(state);
        }
        return state;
    }

    protected static byte[] doubled(byte[] block) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (block[i] << 1 | (i < 15 ? (block[i + 1] & 0xFF) >> 7 : 0));
        }
        if (block[0] < 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }
}
