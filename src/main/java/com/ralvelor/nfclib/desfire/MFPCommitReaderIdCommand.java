/*
 * Sends the reader ID bytes given at construction as the data of a commit-reader-ID APDU, always
 * requiring authentication with MAC both ways, and keeps the card's response data for
 * returnResponse.
 */
package com.ralvelor.nfclib.desfire;

class MFPCommitReaderIdCommand extends AbstractMIFAREPrimeCommand {

    private final byte[] mTMRI;
    private byte[] commitReaderIdResponse;

    MFPCommitReaderIdCommand(byte[] tmri) {
        // The array is stored by reference, so changes the caller makes before generateAPDU are
        // what gets sent.
        mTMRI = tmri;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat fmt) {
        MIFAREPrimeAPDU commitReaderId = new MIFAREPrimeAPDU((byte) -112,
                DESFireCommandSet.CMD_COMMIT_READER_ID,
                (byte) 0, (byte) 0);
        commitReaderId.setCommandData(mTMRI);

        return commitReaderId;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public Object returnResponse() {
        return commitReaderIdResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU responseapdu) {
        // The finished flag and response data are set only after the status check returns.
        Error.checkForISO7816Error(responseapdu.getResponseCode());
        setExecutionOver(true);
        commitReaderIdResponse = responseapdu.getResponseData();
    }
}
