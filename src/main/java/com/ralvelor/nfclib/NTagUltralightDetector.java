/*
 * Identifies NTAG and MIFARE Ultralight variants by sending the GetVersion command and comparing
 * the whole reply with known version arrays from the Ultralight classes and NTagIdentifiers. A
 * failed exchange, or a reply that is not exactly eight bytes with a zero first byte, sends
 * detection to detectLegacy, which reconnects and uses older commands plus the NfcA SAK to tell
 * NTag203X, Ultralight and Ultralight C apart. The tag set through setTag must be in place before
 * detect runs, since both paths read it. Replies that match nothing yield CardType.UnknownCard.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightAES;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightNano;

import java.util.Arrays;

/**
 * Detector for NTAG and Ultralight cards.
 * Uses GetVersion command to identify specific NTAG/Ultralight types.
 */
final class NTagUltralightDetector extends AbstractCardDetector {

    /**
     * Returns a concrete type only on an exact match; byte 2 of the reply picks which family's
     * table is searched.
     */
    @Override
    public CardType detect(CustomModules customModules) throws NxpNfcLibException {
        NTagFactory.getInstance();

        // Try GetVersion first
        byte[] bData;
        byte[] bResponse;

        try {
            // Builds the single-byte command from 0x60 with no extra parameter arrays.
            bData = CustomModules.getUtility().append((byte) 0x60, new byte[0][]);
            bResponse = customModules.getTransceive().apduExchange(bData);
        } catch (NxpNfcLibException e) {
            // GetVersion failed, fallback to legacy detection
            return detectLegacy(customModules);
        }

        // Process GetVersion response
        if (bResponse == null || bResponse.length != 8 || bResponse[0] != 0) {
            // A null reply ends detection as unknown, while a reply of the wrong length or with a
            // nonzero first byte still gets the legacy path; for example a 4-byte reply goes to
            // detectLegacy.
            return bResponse != null ? detectLegacy(customModules) : CardType.UnknownCard;
        }

        // Detect based on product type from version response
        switch (bResponse[2]) {
            case 3: // Ultralight type
                // The Ultralight tables are only consulted when Android also reports the
                // MifareUltralight technology for the tag; otherwise the case breaks out to
                // UnknownCard.
                if (MifareUltralight.get(getTag()) != null) {
                    // Validate against known Ultralight variants
                    if (Arrays.equals(bResponse, UltralightEV1.getUltralightEV1Version_11())) {
                        return CardType.UltralightEV1_11;
                    } else if (Arrays.equals(bResponse, UltralightEV1.getUltralightEV1Version_21())) {
                        return CardType.UltralightEV1_21;
                    } else if (Arrays.equals(bResponse, UltralightNano.getUltralightNanoVersion_40_17pf()) ||
                            Arrays.equals(bResponse, UltralightNano.getUltralightNanoVersion_40_50pf())) {
                        return CardType.UltralightNano_40;
                    } else if (Arrays.equals(bResponse, UltralightNano.getUltralightNanoVersion_48_17pf()) ||
                            Arrays.equals(bResponse, UltralightNano.getUltralightNanoVersion_48_50pf())) {
                        return CardType.UltralightNano_48;
                    } else if (Arrays.equals(bResponse, UltralightAES.getUltralightAES104B17pfVersion()) ||
                            Arrays.equals(bResponse, UltralightAES.getUltralightAES104B50pfVersion()) ||
                            Arrays.equals(bResponse, UltralightAES.getUltralightAES208B17pfVersion()) ||
                            Arrays.equals(bResponse, UltralightAES.getUltralightAES208B50pfVersion())) {
                        return CardType.MIFAREUltralightAES;
                    }
                }
                break;

            // This case returns directly, so a reply with byte 2 equal to 4 never reaches the
            // final return.
            case 4: // NTAG type
                CardType cardType = CardType.UnknownCard;

                // Check for exact matches
                if (Arrays.equals(bResponse, NTagIdentifiers.ntag210Bytes)) {
                    cardType = CardType.NTag210;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag212Bytes)) {
                    cardType = CardType.NTag212;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag213Bytes)) {
                    cardType = CardType.NTag213;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag215Bytes)) {
                    cardType = CardType.NTag215;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag216Bytes)) {
                    cardType = CardType.NTag216;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag213fBytes)) {
                    cardType = CardType.NTag213F;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag216fBytes)) {
                    cardType = CardType.NTag216F;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag216fBytesA)) {
                    cardType = CardType.NTag216F;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntagI2c1kBytes)) {
                    cardType = CardType.NTagI2C1K;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntagI2c1kBytesA)) {
                    cardType = CardType.NTagI2C1K;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntagI2c2kBytes)) {
                    cardType = CardType.NTagI2C2K;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntagI2cPlus1kBytes)) {
                    cardType = CardType.NTagI2CPlus1K;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntagI2cPlus2kBytes)) {
                    cardType = CardType.NTagI2CPlus2K;
                } else if (Arrays.equals(Arrays.copyOfRange(bResponse, 0, bResponse.length - 1), Arrays
                        .copyOfRange(NTagIdentifiers.ntag210uBytesA, 0, NTagIdentifiers.ntag210uBytesA.length - 1))) {
                    cardType = CardType.NTag210u;
                } else if (Arrays.equals(Arrays.copyOfRange(bResponse, 0, bResponse.length - 1), Arrays
                        .copyOfRange(NTagIdentifiers.ntag210uBytesB, 0, NTagIdentifiers.ntag210uBytesB
                                .length - 1))) {
                    cardType = CardType.NTag210u;
                } else if (Arrays.equals(Arrays.copyOfRange(bResponse, 0, bResponse.length - 1), Arrays
                        .copyOfRange(NTagIdentifiers.ntag210uBytesC, 0, NTagIdentifiers.ntag210uBytesC
                                .length - 1))) {
                    cardType = CardType.NTag210u;
                } else if (Arrays.equals(Arrays.copyOfRange(bResponse, 0, bResponse.length - 1), Arrays
                        .copyOfRange(NTagIdentifiers.ntag210uBytesD, 0, NTagIdentifiers.ntag210uBytesD
                                .length - 1))) {
                    cardType = CardType.NTag210u;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag213TtBytes)) {
                    cardType = CardType.NTag213TagTamper;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag223DnaBytes)) {
                    cardType = CardType.NTAG223DNA;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag223DnaStatusBytes)) {
                    cardType = CardType.NTAG223DNAStatusDetect;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag224DnaBytes)) {
                    cardType = CardType.NTAG224DNA;
                } else if (Arrays.equals(bResponse, NTagIdentifiers.ntag224DnaStatusBytes)) {
                    cardType = CardType.NTAG224DNAStatusDetect;
                }
                return cardType;
        }

        // Reached when byte 2 is neither 3 nor 4, or when an Ultralight-family reply matches none
        // of the known versions.
        return CardType.UnknownCard;
    }

    /**
     * Used after GetVersion fails or returns an unexpected reply; needs a reader that supports
     * close and connect, and reads the tag's NfcA SAK as a last resort.
     */
    private CardType detectLegacy(CustomModules customModules) {
        IApduHandler apduHandler = customModules.getTransceive();
        byte[] bData;
        byte[] bResponse;

        // Reconnect and send command 0x1A
        try {
            // Closing any open connection and then connecting means the 0x1A command goes out on a
            // new connection after the earlier exchange.
            if (customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().close();
            }
            if (!customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().connect();
            }
            // Two-byte command: 0x1A followed by a zero parameter.
            bData = CustomModules.getUtility().append((byte) 0x1A, (byte) 0);
            bResponse = apduHandler.apduExchange(bData);
        } catch (NxpNfcLibException e) {
            // Fall back to command 0x30 to tell NTag203X from Ultralight
            try {
                // Sent on the same connection without reconnecting, unlike the path below taken
                // when 0x1A answers with a zero first byte.
                bData = CustomModules.getUtility().append((byte) 0x30, (byte) 0x20);
                bResponse = apduHandler.apduExchange(bData);
            } catch (NxpNfcLibException ex) {
                bResponse = null;
            }
            // Any reply of two or more bytes to the 0x30 command is taken as NTag203X.
            if (bResponse != null && bResponse.length >= 2) {
                return CardType.NTag203X;
            }

            NfcA nfca = NfcA.get(getTag());
            // SAK 0 with no usable 0x30 reply is classed as plain Ultralight; any other SAK stays
            // unknown.
            return (nfca.getSak() == 0) ? CardType.Ultralight : CardType.UnknownCard;
        }

        // A 0x1A reply starting with 0 is handled like a failed one, except that the reader is
        // reconnected before the 0x30 command.
        if (bResponse[0] == 0) {
            // Reconnect and tell NTag203X from Ultralight
            try {
                if (customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().close();
                }
                if (!customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().connect();
                }
                bData = CustomModules.getUtility().append((byte) 0x30, (byte) 0x20);
                bResponse = apduHandler.apduExchange(bData);
            } catch (NxpNfcLibException e) {
                bResponse = null;
            }

            if (bResponse != null && bResponse.length >= 2) {
                return CardType.NTag203X;
            }

            NfcA nfca = NfcA.get(getTag());
            return (nfca.getSak() == 0) ? CardType.Ultralight : CardType.UnknownCard;
        }

        // Check for Ultralight C
        if (bResponse != null && bResponse.length == 9 && bResponse[0] == (byte) 0xAF) {
            return CardType.UltralightC;
        }

        return CardType.UnknownCard;
    }
}
