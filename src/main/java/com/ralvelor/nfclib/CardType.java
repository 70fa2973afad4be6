/*
 * Names every card family and variant the library can report, grouped by product line: DESFire and
 * related cards, NTAG DNA, Ultralight, NTAG and NTAG I2C, MIFARE Plus, then ICODE.
 */
package com.ralvelor.nfclib;

/**
 * Card family or variant found on a tag. UnknownCard means no detector recognised it.
 */
public enum CardType {
    UnknownCard,
    DESFireEV1, DESFireEV2, DESFireEV3, DESFireEV3C, DESFireLight, MIFAREIdentity,
    NTag413DNA, NTAG424DNA, NTAG424DNATagTamper,
    Ultralight, UltralightC, UltralightEV1_11, UltralightEV1_21, UltralightNano_40, UltralightNano_48,
    MIFAREUltralightAES,
    NTag203X, NTag210, NTag210u, NTag212, NTag213, NTag213F, NTag213TagTamper, NTag215, NTag216, NTag216F,
    NTagI2C1K, NTagI2C2K, NTagI2CPlus1K, NTagI2CPlus2K,
    NTAG223DNA, NTAG223DNAStatusDetect, NTAG224DNA, NTAG224DNAStatusDetect,
    /**
     * Each Plus constant pairs a generation with its security level: SL0, SL1 or SL3.
     */
    PlusSL0, PlusSL1, PlusSL3, PlusEV1SL0, PlusEV1SL1, PlusEV1SL3, PlusEV2SL0, PlusEV2SL1, PlusEV2SL3,
    ICodeSLIL, ICodeSLIS
}
