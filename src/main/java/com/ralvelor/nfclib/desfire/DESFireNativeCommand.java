/*
 * Wraps one native DESFire instruction as a command the controller runs: generateAPDU frames it,
 * the two mode getters tell the controller how to protect the command and its answer, and
 * handleResponse checks the status, keeps the answer's data and marks the command finished so that
 * returnResponse can hand that data back.
 */
package com.ralvelor.nfclib.desfire;

/**
 * A native DESFire command for MIFAREPrimeCommandController, sent with or without a session: code, header (sent plain) and data, the
 * modes its command and answer take in an authenticated session (plain without one), and the
 * answer's data (full mode's padding removed).
 */
class DESFireNativeCommand extends AbstractMIFAREPrimeCommand {
    private final byte ins;
    private final byte[] header;
    private final byte[] data;
    private final MFPCard.CommunicationMode commandMode;
    private final MFPCard.CommunicationMode responseMode;
    private byte[] response;

    DESFireNativeCommand(byte ins, byte[] header, byte[] data, MFPCard.CommunicationMode commandMode,
                         MFPCard.CommunicationMode responseMode) {
        this.ins = ins;
        this.header = header;
        this.data = data;
        this.commandMode = commandMode;
        this.responseMode = responseMode;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        // CLA 90 with P1 and P2 at zero wraps the native instruction code in an ISO/IEC 7816-4
        // APDU.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, ins, (byte) 0, (byte) 0);
        apdu.setCommandHeader(header);
        // A null or empty data array leaves the command data unset, so the APDU carries the header
        // alone.
        if (data != null && data.length > 0) {
            apdu.setCommandData(data);
        }
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean authenticated) {
        return authenticated ? commandMode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean authenticated) {
        return authenticated ? responseMode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The status is checked before any data is kept, so an error status never leaves a stored
        // answer.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        response = responseAPDU.getResponseData();
        // Padding is stripped only from a non-empty answer, and only when this command's answer
        // mode is Encrypted and the shared session manager reports authentication; any other
        // answer is kept as received.
        if (response != null && response.length > 0 && responseMode == MFPCard.CommunicationMode.Encrypted
                && MFPSecureMessagingManager.getIns().isAuthenticated()) {
            response = CryptoUtil.removeMethod2Padding(response);
        }
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return response;
    }
}
