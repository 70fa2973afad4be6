package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Base of a MIFARE Plus card at ISO/IEC 14443-4: its reader, memory size and security level.
 */
abstract class PlusCardBase implements IPlusSL0 {
    private final CustomModules modules;
    TotalMemSize totalMemSize;
    IPlus.SecurityLevel cardSecurityLevel;

    PlusCardBase(CustomModules modules) {
        this.modules = modules;
        // ATQA 0x0002 / 0x0042 marks the 4K card, 0x0004 / 0x0044 the 2K card (NXP AN10833).
        byte[] atqa = getReader().getProtocolDetails().atqa;
        // Any ATQA with bit 0x02 set in its first byte counts as 4K; a null ATQA or a clear bit
        // gives 2K.
        totalMemSize = atqa != null && (atqa[0] & 0x02) != 0 ? TotalMemSize.FourK : TotalMemSize.TwoK;
    }

    public IReader getReader() {
        return modules.getTransceive().getReader();
    }

    /** Not known from what the card answers here. */
    String getDeliveryType() {
        // Always null: nothing here reads a delivery type from the card.
        return null;
    }

    String buildCardName() {
        return getType().name();
    }

    /**
     * Sends WritePerso without block number and data: a card in SL0 answers 0C (length error), a
     * card in SL3 0B (command not allowed).
     */
    IPlus.SecurityLevel detectSecurityLevel() {
        // Only the first answer byte decides; no answer, an empty one or any other code gives
        // UNKNOWN.
        byte[] answer = modules.getTransceive().apduExchange(new byte[]{(byte) 0xA8});
        if (answer != null && answer.length > 0 && answer[0] == 0x0C) {
            return IPlus.SecurityLevel.SL0;
        }
        return answer != null && answer.length > 0 && answer[0] == 0x0B ? IPlus.SecurityLevel.SL3
                : IPlus.SecurityLevel.UNKNOWN;
    }
}
