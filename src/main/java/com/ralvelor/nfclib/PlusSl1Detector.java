package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.Utilities;

/**
 * Detector for MIFARE Plus SL1 cards.
 * Detects Plus SL1 specific card types using SAK and version checks.
 */
final class PlusSl1Detector extends AbstractCardDetector {

    @Override
    public CardType detect(CustomModules customModules) throws NxpNfcLibException {
        CardType cardType = CardType.UnknownCard;

        try {
            // Check SAK
            NfcA nfca = NfcA.get(getTag());
            short sak = nfca.getSak();

            if (sak == 0x12 || sak == 0x08) {
                cardType = CardType.PlusSL1;
            }

            byte[] bData;
            byte[] bResponse;

            bData = Utilities.append(new byte[][]{});
            bResponse = customModules.getTransceive().apduExchange(bData);

            // The response is sent back as the next command
            bData = bResponse;
            bResponse = customModules.getTransceive().apduExchange(bData);

            // Version check: GetVersion
            bData = new byte[]{0x60};
            bResponse = customModules.getTransceive().apduExchange(bData);

            if (bResponse[1] == 0x04 && bResponse[2] == 0x02) {
                if (bResponse[4] == 0x11) {
                    cardType = CardType.PlusEV1SL1;
                } else if (bResponse[4] == 0x22) {
                    cardType = CardType.PlusEV2SL1;
                }
            }
        } catch (Exception e) {
            cardType = CardType.UnknownCard;
        }

        return cardType;
    }
}
