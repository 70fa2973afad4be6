package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;

/**
 * MIFARE Plus card in security level 0 (delivery state).
 */
public interface IPlusSL0 extends IPlus {

    /**
     * buildCardName uses this type's name as the card's name.
     */
    CardType getType();

    /**
     * @return UID, ATQA, SAK, historical bytes, memory size and security level of the card
     */
    IPlus.CardDetails getCardDetails();
}
