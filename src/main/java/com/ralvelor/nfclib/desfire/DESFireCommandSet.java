/*
 * Holds the one-byte instruction and status codes used to build and read DESFire commands, as
 * package-level constants with no behaviour. Commands and responses share one set of values, and
 * several bytes appear under more than one name. A byte can therefore be matched to a name only
 * once it is known whether it is an instruction or a status.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Values above 0x7F become negative once cast to byte, so comparisons need the same cast, as the
 * chaining handler does with (byte) 0x91.
 */
class DESFireCommandSet
{
    /**
     * 0xCE is also CMD_CREATE_TRANSCATION_FILE and RESP_COUNT_ERROR, and 0xC1 is also
     * RESP_CARD_INTEGRITY_ERROR.
     */
    static final byte CMD_CREATE_TRANSACTION_FILE = (byte) 0xCE;
    static final byte CMD_CREATE_BACKUP_FILE = (byte) 0xCB;
    static final byte CMD_CREATE_VALUE_FILE = (byte) 0xCC;
    static final byte CMD_CREATE_LINEAR_FILE = (byte) 0xC1;
    static final byte CMD_CREATE_CYCLIC_FILE = (byte) 0xC0;
    /* Constant Key Settings */
    static final byte KSTHREE_APPLICATION_KEY_SETS_ENABLED = (byte) 0x01;
    /**
     * Together with the 0x01 value above, these key-setting values each sit in a separate bit, so
     * they can be ORed into one byte and tested with AND.
     */
    static final byte KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED = (byte) 0x02;
    static final byte KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED = (byte) 0x04;
    /* Proprietary Commands */
    static final byte CMD_GET_CARD_UID = (byte) 0x51;// (81)
    static final byte CMD_FORMAT_CARD = (byte) 0xFC;
    static final byte CMD_GET_FREE_MEMORY = (byte) 0x6E;// (110)
    static final byte CMD_SET_CONFIG = (byte) 0x5C; // (92)
    static final byte CMD_DESELECT_VC = (byte) 0x48; // (72)
    static final byte CMD_RATS = (byte) 0xE0;// (224)
    static final byte CMD_CHG_FILE_SETTINGS = (byte) 0x5F; // (95)
    static final byte CMD_GET_FILE_COUNTERS = (byte) 0xF6;// (246)
    static final byte CMD_GET_FILE_SETTINGS = (byte) 0xF5;// (245)
    /* KS Two/KS Three Presence */
    public static final byte KSTWO_KSTTHREE_PRESENCE = (byte) 0x10;
    /**
     * CMD_GET_VALUE shares 0x6C with CMD_GET_CREDIT, and CMD_CREDIT shares 0x0C with
     * RESP_NO_CHANGES and RESP_PC_ERROR_FORMAT.
     */
    static final byte CMD_GET_VALUE = (byte) 0x6C;
    static final byte CMD_CREDIT = (byte) 0x0C;
    /**
     * 0x1C is also RESP_ILLEGAL_COMMAND_CODE.
     */
    static final byte CMD_LIMITED_CREDIT = (byte) 0x1C;
    static final byte CMD_CLEAR_RECORDS = (byte) 0xEB;//(235)
    static final byte CMD_READ_RECORDS = (byte) 0xBB;//(187)
    static final byte CMD_READ_SIG = (byte) 0x3C;// (60)

    /* EV2 Commands */
    static final byte CMD_EV2_AUTH_FIRST = (byte) 0x71;// (113)
    static final byte CMD_EV2_AUTH_NON_FIRST = (byte) 0x77;// (119)
    static final byte CMD_EV2_CHANGE_KEY = (byte) 0xC6;// (198)

    /* Commands from ISO 7816-4 */
    static final byte CMD_ISO_APPEND_RECORD = (byte) 0xE2; // -30
    static final byte CMD_DELETE_FILE = (byte) 0xDF; // -33
    static final byte CMD_DELETE_APP = (byte) 0xDA; // -38
    static final byte CMD_ISO_GET_CHALLENGE = (byte) 0x84; // -124
    static final byte CMD_ISO_EXT_AUTHENTICATE = (byte) 0x82; // -126
    static final byte CMD_ISO_INT_AUTHENTICATE = (byte) 0x88; // -120
    static final byte CMD_ISO_SELECT_FILE = (byte) 0xA4; // -92
    /**
     * CommandAPDU.getBytes compares its instruction byte with this value and drops the trailing Le
     * on a match.
     */
    static final byte CMD_ISO_UPDATE_BINARY = (byte) 0xD6; // -42
    static final byte CMD_ISO_READ_BINARY = (byte) 0xB0; // -80
    static final byte CMD_GET_ISO_FIDS = (byte) 0x61;// (97)
    static final byte CMD_ISO_READ_RECORD = (byte) 0xB2; // -78
    static final byte CMD_UPDATE_RECORD = (byte) 0xDB; // -37
    static final byte CMD_UPDATE_RECORD_L4_CHAINING = (byte) 0xBA; // -70
    static final byte CMD_VC_SUPPORT = (byte) 0x42; // (66)
    static final byte CMD_VC_SUPPORT_LAST = (byte) 0x4B; // (75)

    /* Error Codes */
    static final byte RESP_OPERATION_OK = (byte) 0x00;
    /**
     * Status values are compared with SW2 when SW1 is 0x91, as in the chaining handler.
     */
    static final byte RESP_NO_CHANGES = (byte) 0x0C;
    static final byte RESP_OUT_OF_EEPROM = (byte) 0x0E;
    static final byte RESP_ILLEGAL_COMMAND_CODE = (byte) 0x1C;
    static final byte RESP_INTEGRITY_ERROR = (byte) 0x1E;
    static final byte RESP_NO_SUCH_KEY = (byte) 0x40;
    static final byte RESP_LENGTH_ERROR = (byte) 0x7E;
    static final byte RESP_PERMISSION_DENIED = (byte) 0x9D;
    /**
     * The chaining handler keeps requesting frames while SW2 equals this value, sending
     * CMD_ADDITIONAL_FRAME, also 0xAF, for each one.
     */
    static final byte RESP_ADDITIONAL_FRAME = (byte) 0xAF;
    static final byte RESP_BOUNDARY_ERROR = (byte) 0xBE;
    /**
     * The two proximity-check success names share 0x90, just as the two aborted names share 0xCA
     * and the two 0x0B names share that value.
     */
    static final byte RESP_PC_OPERATION_OK = (byte) 0x90;
    static final byte RESP_PC_OC_OPERATION_OK = (byte) 0x90;
    static final byte RESP_PC_ERROR_COMMAND_INVALID = (byte) 0x0B;
    static final byte RESP_UNKNOWN_ERROR = (byte) 0x0B;
    static final byte RESP_PC_ERROR_FORMAT = (byte) 0x0C;
    static final byte RESP_FILE_INTEGRITY_ERROR = (byte) 0xF1;
    static final byte RESP_FILE_NOT_FOUND = (byte) 0xF0;
    static final byte RESP_PARAMETER_ERROR = (byte) 0x9E;
    static final byte RESP_APP_NOT_FOUND = (byte) 0xA0;
    static final byte RESP_AUTHENTICATION_ERROR = (byte) 0xAE;
    static final byte RESP_APP_INTEGRITY_ERROR = (byte) 0xA1;
    static final byte RESP_CARD_INTEGRITY_ERROR = (byte) 0xC1;
    static final byte RESP_CARD_DISABLED_ERROR = (byte) 0xCD;
    static final byte RESP_DUPLICATE_ERROR = (byte) 0xDE;
    static final byte RESP_COUNT_ERROR = (byte) 0xCE;
    static final byte RESP_EEPROM_ERROR = (byte) 0xEE;
    static final byte RESP_COMMAND_ABORTED = (byte) 0xCA;
    static final byte RESP_PC_COMMAND_ABORTED = (byte) 0xCA;
    static final byte RESP_PC_COMMAND_OVERFLOW = (byte) 0x07;
    /* Commands */
    static final byte CMD_AUTHENTICATE = (byte) 0x0A;
    static final byte CMD_AUTHENTICATE_AES = (byte) 0xAA;
    static final byte CMD_AUTHENTICATE_ISO = (byte) 0x1A;
    static final byte CMD_CHG_KEY = (byte) 0xC4;
    /**
     * 0xCD is also RESP_CARD_DISABLED_ERROR, and CMD_CREATE_APP's 0xCA is also
     * RESP_COMMAND_ABORTED.
     */
    static final byte CMD_CREATE_DATA_FILE = (byte) 0xCD;
    static final byte CMD_CHG_KEY_SETTINGS = (byte) 0x54;
    static final byte CMD_CREATE_APP = (byte) 0xCA;
    static final byte CMD_CREATE_DELEGATE_APP = (byte) 0xC9;
    static final byte CMD_CREATE_MFC_MAPPING = (byte) 0xCF;
    static final byte CMD_GET_AIDS = (byte) 0x6A;
    static final byte CMD_GET_DF_NAMES = (byte) 0x6D;
    static final byte CMD_GET_KEY_SETTINGS = (byte) 0x45;
    static final byte CMD_GET_KEY_VERSION = (byte) 0x64;
    static final byte CMD_GET_DELGATE_APP_INFO = (byte) 0x69;
    static final byte CMD_GET_VERSION = (byte) 0x60;
    static final byte CMD_ABORT_TRANSACTION = (byte) 0xA7;
    static final byte CMD_COMMIT_TRANSACTION = (byte) 0xC7;
    /**
     * 0xF0 is also RESP_FILE_NOT_FOUND.
     */
    static final byte CMD_PREPARE_PC = (byte) 0xF0;
    static final byte CMD_VERIFY_PC = (byte) 0xFD;
    static final byte CMD_PROXIMITY_CHECK = (byte) 0xF2;
    static final byte CMD_RESTRICT_MFC_UPDATE = (byte) 0xBF;
    static final byte CMD_SELECT_APP = (byte) 0x5A;
    static final byte CMD_SELECT_VC = (byte) 0x40;
    /**
     * Same 0x00 as RESP_OPERATION_OK.
     */
    static final byte CMD_OPERATION_OK = (byte) 0x00;
    static final byte CMD_ROLL_KEYSET = (byte) 0x55;
    static final byte CMD_ADDITIONAL_FRAME = (byte) 0xAF;
    /* File Operations */
    static final byte CMD_CREATE_TRANSCATION_FILE = (byte) 0xCE;
    static final byte CMD_GET_FIDS = (byte) 0x6F;
    static final byte CMD_READ_DATA = (byte) 0xBD;
    static final byte CMD_READ_DATA_L4_CHAINING = (byte) 0xAD;
    static final byte CMD_WRITE_DATA = (byte) 0x3D;
    static final byte CMD_WRITE_DATA_L4_CHAINING = (byte) 0x8D;
    static final byte CMD_GET_CREDIT = (byte) 0x6C;
    static final byte CMD_READ_RECORDS_L4_CHAINING = (byte) 0xAB;
    static final byte CMD_WRITE_RECORD_L4_CHAINING = (byte) 0x8B;
    static final byte CMD_DEBIT = (byte) 0xDC;
    static final byte CMD_WRITE_RECORD = (byte) 0x3B;
    static final byte CMD_RESTORE_TRANSFER = (byte) 0xB1;
    static final byte CMD_COMMIT_READER_ID = (byte) 0xC8;
    /* EV2 Key Options */
    static final byte CMD_INITIALIZE_KEYSET = (byte) 0x56;
    /**
     * Initialize and finalize key set take the codes 0x56 and 0x57, right after CMD_ROLL_KEYSET's
     * 0x55.
     */
    static final byte CMD_FINALIZE_KEYSET = (byte) 0x57;
}
