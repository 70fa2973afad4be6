package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MFPChangeKeyCommand extends AbstractMIFAREPrimeCommand {
    private final int keyNumber;
    private final byte[] currentKey;
    private final byte[] newKey;
    private final byte newKeyVersion;

    MFPChangeKeyCommand(int keyNumber, byte[] currentKey, byte[] newKey, byte newKeyVersion) {
        this.keyNumber = keyNumber;
        this.currentKey = currentKey;
        this.newKey = newKey;
        this.newKeyVersion = newKeyVersion;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, DESFireCommandSet.CMD_CHG_KEY, (byte) 0, (byte) 0);
        apdu.setCommandHeader(new byte[]{(byte) keyNumber});
        return (MIFAREPrimeAPDU) apdu
                .setCommandData(getKeydata());
    }

    private byte[] getKeydata() {
        byte[] keyData;
        if (keyNumber == 0) {
            //for key 0 the new key is sent with its version only, without CRC
            keyData = CustomModules.getUtility().append(newKey, newKeyVersion);
        } else {
            int crc = CustomModules.getUtility().crc32(newKey);
            keyData = CustomModules.getUtility().xor(newKey, currentKey);
            keyData = CustomModules.getUtility().append(keyData, newKeyVersion);
            keyData = CustomModules.getUtility().append(new byte[][]{keyData, CustomModules.getUtility().intToBytes(crc, 4)});

        }
        return keyData;
    }

    /**
     * Changing a key always requires authentication.
     *
     * @return True always
     */
    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * This command's payload always encrypted.
     *
     * @return Encrypted, always
     */
    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    /**
     * There never is any response payload from this command.
     *
     * @return Plain, always
     */
    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.Plain;
    }

    /**
     * There never is any response payload from this command.
     *
     * @return Null, always
     */
    @Override
    public Object returnResponse() {
        return null;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
        MFPSecureMessagingManager.getIns().onChangeKeySuccessful(keyNumber);
    }
}
