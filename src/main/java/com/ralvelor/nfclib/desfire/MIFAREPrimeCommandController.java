package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Runs a command: checks the authentication it needs, sets its communication modes, passes it
 * through the session's secure messaging and the chaining handler, and hands the answer back to it.
 * A failed command ends the session, as it does on the card.
 */
enum MIFAREPrimeCommandController {
    /**
     * Single instance; all commands share the secure messaging manager's one session.
     */
    INS;

    /** Commands go to the card of these modules, logging to their logger, with no session open. */
    void start(CustomModules customModules) {
        DESFireLightContext.getInstance().setLogger(customModules.getLogger());
        MIFAREPrimeAPDUHandler.setApduHandler(customModules.getTransceive());
        // Starting drops any session left from an earlier card.
        MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
    }

    Object executeCommand(IMIFAREPrimeCommand command) {
        MFPSecureMessagingManager manager = MFPSecureMessagingManager.getIns();
        // Read once, so every frame of this command is built for the state at its start.
        boolean authenticated = manager.isAuthenticated();
        if (command.isAuthenticationRequired() && !authenticated) {
            throw new UsageException(Error.COMMAND_NOT_SUPPORTED_IN_AUTH_STATE);
        }
        // Each pass builds and sends one frame. The command decides through isExecutionOver when
        // its frames are done.
        do {
            MIFAREPrimeAPDU apdu = command.generateAPDU(MFPCard.APDUFormat.Wrapped);
            apdu.setCommandCommunicationMode(command.getCommandCommunicationMode(authenticated));
            apdu.setResponseCommunicationMode(command.getResponseCommunicationMode(authenticated));
            // Fetched on each pass, so each frame follows the secure messaging in effect after the
            // previous frame.
            IMFPSecureMessagingType secureMessaging = manager.getSecureMessaging();
            try {
                apdu = secureMessaging.encipherCommunicationData(apdu);
                ResponseAPDU response = ChainingAwareMIFAREAPDUHandler.INS.transceive(apdu);
                // Deciphering is given the APDU that was sent along with the response.
                command.handleResponse(secureMessaging.decipherCommunicationData(apdu, response));
            } catch (PICCException | SecurityException e) {
                // The session is cleared before rethrowing, so no later command uses the keys of a
                // session the card has dropped.
                manager.resetAuthStateAndClearSecureSessionData();
                throw e;
            }
        } while (!command.isExecutionOver());
        return command.returnResponse();
    }
}
