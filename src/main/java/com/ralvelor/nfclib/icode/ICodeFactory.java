package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * Tells the ICODE cards apart and makes their objects. The UID (its last byte on the air first)
 * holds, per the ICODE datasheets, 0xE0, the IC manufacturer code 0x04 of NXP, the IC type code
 * (0x02 SLI-S, 0x03 SLI-L), then bits 37 and 36, which are 00 on the SLI chips (10 on SLIX).
 */
public class ICodeFactory {
    /**
     * Created eagerly; every caller shares this one instance.
     */
    private static final ICodeFactory instance = new ICodeFactory();

    private ICodeFactory() {
    }

    public static ICodeFactory getInstance() {
        return instance;
    }

    /**
     * @param modules the modules whose reader holds the tag
     * @return ICodeSLIL, ICodeSLIS, or UnknownCard for any other tag
     */
    public CardType getICodeType(CustomModules modules) {
        // uid[7] is the first byte on the air and uid[0] the last.
        byte[] uid = modules.getTransceive().getReader().getProtocolDetails().uid;
        // Any UID that is not 8 bytes, or that has a wrong prefix or manufacturer, gives
        // UnknownCard. The mask 0x18 picks the two type bits; a non-zero value (SLIX) gives
        // UnknownCard too.
        if (uid == null || uid.length != 8 || uid[7] != (byte) 0xE0 || uid[6] != ICode.NXP_MANUFACTURER_CODE
                || (uid[4] & 0x18) != 0) {
            return CardType.UnknownCard;
        }
        // uid[5] is the IC type code.
        switch (uid[5]) {
            case 0x02:
                return CardType.ICodeSLIS;
            case 0x03:
                return CardType.ICodeSLIL;
            default:
                return CardType.UnknownCard;
        }
    }

    /**
     * The type is not checked; call getICodeType first.
     */
    public IICodeSLIL getICodeSLIL(CustomModules modules) {
        return new ICodeSLIL(modules);
    }

    public IICodeSLIS getICodeSLIS(CustomModules modules) {
        return new ICodeSLIS(modules);
    }
}
