/*
 * Classifies a DESFire-family card from its GET VERSION reply. The request is retried with the ISO
 * command set after certain exceptions, and again when the reply is shorter than three bytes.
 * Bytes 1 to 3 of a reply of at least 28 bytes starting with 0x04 are tested in a fixed order.
 * Replies that match none of the tests, or that are missing, fall back to a MIFARE Identity check.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;

final class DesFireCardDetector extends AbstractCardDetector {
    @Override
    public final CardType detect(CustomModules customModules) throws NxpNfcLibException {

        /*
         * Send the Get Version command to determine the card type.
         */

        IDESFireEV1 desFire = DESFireFactory.getInstance().getDESFire(customModules);
        byte[] version = null;
        try {
            // First attempt, using the command set the DESFire instance starts with.
            version = desFire.getVersion();
        } catch (InvalidResponseLengthException
                | PICCException e) {
            //on these exceptions getVersion()
            //is rerun with command set ISO Set.
            desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
            try {
                // On the ISO retry, a length error leaves version null; a PICCException here is
                // not caught and leaves detect.
                version = desFire.getVersion();
            } catch (InvalidResponseLengthException e1) {
            }
        }

        // With no version data, only the MIFARE Identity check can still identify the card.
        if (version == null || version.length == 0) {
            /* No version information, check for MIFARE Identity */
            if (DESFireFactory.getInstance().isCardMIFAREIdentity(customModules)) {
                return CardType.MIFAREIdentity;
            }
             /* Card Type is UnknownCard */
            return CardType.UnknownCard;
        }

        /* A short response is fetched again with the ISO command set */
        if (version.length < 3) {
            desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
            // Exceptions from this retry are not caught here and reach the resolver's handlers.
            version = desFire.getVersion();
        }
        // The order of these tests matters: version[1] = 0x04 with version[3] = 0x10 is reported
        // as NTag413DNA before the NTAG424 checks on version[2] run.
        if (version.length >= 28 && version[0] == 0x04) {
            if (version[1] == 0x08)
                return CardType.DESFireLight;

            if (version[1] == 0x04 &&
                    version[3] == 0x10)
                return CardType.NTag413DNA;

            if (version[1] == 0x04 &&
                    (version[2] == 0x02 ||
                            version[2] == (byte) 0x82))
                return CardType.NTAG424DNA;

            if (version[1] == 0x04 &&
                    (version[2] == 0x08 ||
                            version[2] == (byte) 0x88))
                return CardType.NTAG424DNATagTamper;


            switch (version[3]) {
                case (byte) 0x01:
                    // For version[3] = 0x01, any version[1] other than 0x01 or 0x81 returns
                    // UnknownCard at once, skipping the MIFARE Identity check.
                    switch (version[1]) {
                        case (byte) 0x01:
                            return CardType.DESFireEV1;
                        case (byte) 0x81:
                            return CardType.DESFireEV1;

                        default:
                            return CardType.UnknownCard;
                    }
                case (byte) 0x12:
                case (byte) 0x22:
                case (byte) 0x42:{
                    // If version[1] is neither 0x01 nor 0x81, control reaches the EV3 and EV3C
                    // checks below.
                    if (version[1] == 0x01 || version[1] == (byte) 0x81)
                        return CardType.DESFireEV2;
                }
                // otherwise falls through to the EV3 checks
                case (byte) 0x33: {
                    if(DESFireFactory.getInstance().isCardDESFireEV3(version))
                        return CardType.DESFireEV3;
                    if(DESFireFactory.getInstance().isCardDESFireEV3C(version))
                        return CardType.DESFireEV3C;
                    // The break, and any version[3] without a case, lead to the MIFARE Identity
                    // check.
                    break;
                }
                }

            if (DESFireFactory.getInstance().isCardMIFAREIdentity(customModules))
                return CardType.MIFAREIdentity;

            return CardType.UnknownCard;
        }
         /* Card Type is UnknownCard */
        return CardType.UnknownCard;
    }
}
