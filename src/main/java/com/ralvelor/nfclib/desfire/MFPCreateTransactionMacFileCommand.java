/*
 * Builds the create-transaction-MAC-file command: a header of file number, encoded file settings
 * and a key-type flag, then data made of the key bytes followed by the transaction MAC key
 * version. It requires authentication, sends the command encrypted, reads a plain response and
 * stores the response data.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MFPCreateTransactionMacFileCommand extends AbstractMIFAREPrimeCommand {
    private final byte mFileNumber;
    private final MFPDESFireFile.TransactionMACFileSettings mFileSettings;
    private final byte[] mKeyData;
    private byte[] createTmacResponse;

    MFPCreateTransactionMacFileCommand(final int fileNumber,
                                       final MFPDESFireFile.TransactionMACFileSettings settings,
                                       final byte[] keyData) {
        mFileNumber = (byte) fileNumber;
        mKeyData = keyData;
        mFileSettings = settings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat fmt) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112,
                DESFireCommandSet.CMD_CREATE_TRANSACTION_FILE,
                (byte) 0, (byte) 0);

        byte[] byteFileSettings = MFPDESFireFile.FileSettings.toByteArray(mFileSettings);
        // The header starts with the file number byte, followed by the bytes from
        // FileSettings.toByteArray.
        byte[] header = CustomModules.getUtility().append(new byte[][]{new byte[]{mFileNumber}, byteFileSettings});

        // The flag is 2 for an AES key type and 0 for any other; file 5 with AES settings gives
        // header 5, the settings bytes, then 2.
        byte flag = (byte) 0;
        if (mFileSettings.getKeyType() == MFPCard.KeyType.AES) {
            flag = (byte) 2;
        }

        header = CustomModules.getUtility().append(header, flag);
        apdu.setCommandHeader(header);

        byte[] dataForTransmit = mKeyData;
        // The key version is appended after the key bytes, so the key comes first in the encrypted
        // data.
        dataForTransmit = CustomModules.getUtility().append(dataForTransmit, mFileSettings.getTmKeyVersion());
        apdu.setCommandData(dataForTransmit);

        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU responseapdu) {
        // The response data is stored only after the status check returns.
        Error.checkForISO7816Error(responseapdu.getResponseCode());
        createTmacResponse = responseapdu.getResponseData();
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return createTmacResponse;
    }
}
