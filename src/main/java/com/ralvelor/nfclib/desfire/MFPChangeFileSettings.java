/*
 * Builds the change-file-settings command for one file number. The APDU header carries the file
 * number. The data carries the serialized new settings, extended for transaction MAC files and for
 * the NTAG 424 DNA and NTAG 424 DNA TT settings types. The settings the file currently has, not
 * the new ones, decide whether authentication is needed and whether both directions are encrypted.
 * handleResponse checks the status code, keeps the response bytes for returnResponse and marks
 * execution over.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MFPChangeFileSettings extends AbstractMIFAREPrimeCommand {

    private final int fileNumber;
    private final MFPDESFireFile.FileSettings fileSettings;
    private byte[] responseBytes;

    /**
     * We need to know the existing setting so as
     * to determine the access rights for this command
     */
    private final MFPDESFireFile.FileSettings currentFileSettings;


    MFPChangeFileSettings(int fileNumber, MFPDESFireFile.FileSettings fileSettings, MFPDESFireFile.FileSettings currentFileSettings) {
        this.fileNumber = fileNumber;
        this.fileSettings = fileSettings;
        this.currentFileSettings = currentFileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

        // Uses class byte 0x90 with both parameter bytes zero; the file number goes in the command
        // header.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_CHG_FILE_SETTINGS, (byte) 0, (byte) 0);
        apdu.setCommandHeader(new byte[]{(byte) fileNumber});

        byte[] commandData = generateFileSettingsBitMapForChangeFileSettings(this.fileSettings);
        if (fileSettings.getFileType() == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) {
            MFPDESFireFile.TransactionMACFileSettings transactionMACFileSettings = (MFPDESFireFile.TransactionMACFileSettings) fileSettings;
            if (transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled()) {
                // Sets bit 4 of the first settings byte for the exclude-unauthenticated option and
                // bit 5 when the TMC limit is configured.
                commandData[0] |= 0x10;
            }

            if (transactionMACFileSettings.isTMCLimitConfigEnabled()) {
                commandData[0] |= 0x20;
            }

            if (transactionMACFileSettings.isTMCLimitConfigEnabled()) {
                // When the limit is enabled its bytes are appended after the settings bytes.
                commandData = CustomModules.getUtility().append(new byte[][]{commandData, transactionMACFileSettings.getTMCLimit()});
            }
        }
        // The second condition keeps TT settings out of this branch, so the settings data is
        // extended only once, by the helper that matches the settings type.
        if (fileSettings instanceof NTAG424DNAFileSettings && !(fileSettings instanceof NTAG424DNATTFileSettings)) {
            commandData = NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(commandData, fileSettings);
        }
        if (fileSettings instanceof NTAG424DNATTFileSettings) {
            commandData = NTAG424DNATTFileSettingsHelper.generateFileSettingBitMapForNTAG424DNATT(commandData, fileSettings);
        }
        apdu.setCommandData(commandData);
        return apdu;
    }

    /**
     * Determine things on the basis of the current file
     * settings.
     *
     * @return True if the change access right is not free access
     */
    @Override
    public boolean isAuthenticationRequired() {
        // A change access value of 0x0E counts as free access; any other value requires
        // authentication.
        return (currentFileSettings.getChangeAccess() != 0x0E);
    }

    /**
     * Determine things on the basis of the current file
     * settings.
     */
    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        MFPCard.CommunicationMode commMode;
        // The authenticated argument is ignored; the mode follows only from the current change
        // access right, and getResponseCommunicationMode below uses the same rule.
        if (isAuthenticationRequired()) {
            commMode = MFPCard.CommunicationMode.Encrypted;
        } else {
            commMode = MFPCard.CommunicationMode.Plain;
        }
        return commMode;
    }

    /**
     * Determine things on the basis of the current file
     * settings.
     */
    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        MFPCard.CommunicationMode commMode;
        if (isAuthenticationRequired()) {
            commMode = MFPCard.CommunicationMode.Encrypted;
        } else {
            commMode = MFPCard.CommunicationMode.Plain;
        }
        return commMode;
    }

    @Override
    public Object returnResponse() {
        return this.responseBytes;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The status is checked before the response data is stored and execution is marked over.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        this.responseBytes = responseAPDU.getResponseData();
        setExecutionOver(true);
    }

    /*
     * Generates the file settings bit map
     */
    private byte[] generateFileSettingsBitMapForChangeFileSettings(MFPDESFireFile.FileSettings fileSettings) {
        return MFPDESFireFile.FileSettings.toByteArray(fileSettings);
    }
}
