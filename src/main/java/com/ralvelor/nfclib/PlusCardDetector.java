package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

/**
 * Detector for MIFARE Plus cards (all types).
 * Detects EV1/EV2 and SL0/SL3 security levels using pattern matching and APDU commands.
 */
final class PlusCardDetector extends AbstractCardDetector {
    private static final byte[] atsPatternA = {};
    private static final byte[] atsPatternB = {};
    private static final byte[] atsPatternC = {};
    private static final byte[] atsPatternD = {};

    @Override
    public CardType detect(CustomModules customModules) throws NxpNfcLibException {
        // Initialize the IsoDep tag
        IsoDep isoDep = IsoDep.get(getTag());

        // Check if this is a Plus EV1 card using the factory method
        boolean cardPlusEV1 = PlusFactory.getInstance().isCardPlusEV1(customModules);

        // Historical bytes are matched against known Plus patterns when neither EV1 nor EV2 was detected
        byte[] historicalBytes = isoDep.getHistoricalBytes();
        boolean isEV2 = isPlusEV2(customModules);
        boolean cardPlus;

        if ((!cardPlusEV1 && !isEV2) && historicalBytes != null && historicalBytes.length > 0) {
            // Pattern matching for Plus cards
            if (Arrays.equals(historicalBytes, atsPatternB) || Arrays.equals(historicalBytes,
                    atsPatternA) || Arrays.equals(historicalBytes, atsPatternC) || Arrays
                    .equals(historicalBytes, atsPatternD))
                cardPlus = true;
            else
                return CardType.UnknownCard;
        } else {
            cardPlus = (!cardPlusEV1 && !isEV2) ? isPlusResponse(customModules) : false;
        }

        // Early return if not a Plus card
        if (!cardPlusEV1 && !isEV2 && !cardPlus)
            return CardType.UnknownCard;

        // Determine security level
        IPlus.SecurityLevel seclevel;
        // WritePerso without block number and data: length error (0C) in SL0, not allowed (0B) in SL3
        byte[] bData = {
                (byte) 0xA8
        };
        byte[] bResponse = customModules.getTransceive().apduExchange(bData);
        if (bResponse != null && bResponse.length > 0) {
            switch (bResponse[0]) {
                case 0x0B:
                    seclevel = IPlus.SecurityLevel.SL3;
                    break;
                case 0x0C:
                    seclevel = IPlus.SecurityLevel.SL0;
                    break;
                default:
                    seclevel = IPlus.SecurityLevel.UNKNOWN;
                    break;
            }
        } else {
            seclevel = IPlus.SecurityLevel.UNKNOWN;
        }

        // Return appropriate card type based on EV2 status and security level
        switch (seclevel) {
            case SL0:
                return isEV2 ? CardType.PlusEV2SL0 : (cardPlusEV1 ? CardType.PlusEV1SL0 : CardType.PlusSL0);
            case SL3:
                return isEV2 ? CardType.PlusEV2SL3 : (cardPlusEV1 ? CardType.PlusEV1SL3 : CardType.PlusSL3);
            default:
                return CardType.UnknownCard;
        }
    }

    private static boolean isPlusResponse(CustomModules customModules) {
        // AES FirstAuthenticate part 1 with key 0x4000 (sector 0, key A), no PCD capabilities
        byte[] bData = {
                0x70, 0x00, 0x40, 0x00
        };

        byte[] bResponse = customModules.getTransceive().apduExchange(bData);

        if (bResponse == null || bResponse.length == 0)
            return false;

        if ((bResponse.length > 1) && ((bResponse[0] == (byte) 0x90) || (bResponse[0] == (byte) 0x09) || (bResponse[0] == (byte) 0x0B) || (bResponse[0] == (byte) 0x0C)))
            return true;

        return false;
    }

    private static boolean isPlusEV2(CustomModules customModules) {
        try {
            PlusFactory factory = PlusFactory.getInstance();
            return factory.isCardPlusEV2(factory.getVersion(customModules));
        } catch (Exception e) {
            return false;
        }
    }
}
