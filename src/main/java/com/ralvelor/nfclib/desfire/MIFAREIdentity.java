package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.List;

/**
 * The MIFARE Identity card: every command runs through MIFAREIdentityHelper, a DESFire EV2 with
 * 128-byte frames. Authentication is the EV2 one; card details come from GetVersion (vendor, hardware
 * version, storage size as the DESFire data sheets code it) and the reader's protocol details;
 * commitTransaction is DESFire's CommitTransaction (C7, no option: it returns the data the card adds,
 * null if none). The Identity commands refuse with NotSupportedException: neither the library's
 * files nor the public data sheets give the Identity application's DF name (for the select that
 * returns its FCI) or the frames of the secure token, offline transactions, validation attributes,
 * application UID and virtual card selection.
 */
class MIFAREIdentity implements IMIFAREIdentity {
    /**
     * Every command of this card goes through this helper, sessions included.
     */
    private final MIFAREIdentityHelper helper;

    MIFAREIdentity(CustomModules customModules) {
        helper = new MIFAREIdentityHelper(customModules);
    }

    @Override
    public byte[] selectMIFAREIdentityAppAndReturnFCI() {
        throw DESFireEV3.notSupported();
    }

    @Override
    public byte[] commitTransaction() {
        // There is no option byte and no data. Both directions are MAC'd, so this needs an open
        // session.
        return (byte[]) helper.execute(new DESFireNativeCommand(DESFireCommandSet.CMD_COMMIT_TRANSACTION, null, null,
                MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC));
    }

    @Override
    public byte[] commitTranscation() {
        // This sends the same command as commitTransaction.
        return commitTransaction();
    }

    @Override
    public void authenticate(int keyNo, IKeyData key) {
        // Each call starts a new EV2 session with EV2First; there is no NonFirst path here.
        helper.authenticateEV2First(keyNo, key);
    }

    @Override
    public byte[] readMIFARESecureToken(IKeyData vctPrBrNoKey, int scCtrSKCNo, int scCtrSKCSubACONo) {
        throw DESFireEV3.notSupported();
    }

    @Override
    public void writeOfflineTransaction(IssueTransactionParams tParams) {
        throw DESFireEV3.notSupported();
    }

    @Override
    public byte[] issueTransaction(IssueTransactionParams tParams) {
        throw DESFireEV3.notSupported();
    }

    @Override
    public List<byte[]> readOfflineTransaction() {
        throw DESFireEV3.notSupported();
    }

    /** The storage size byte codes 2^n bytes in its upper seven bits (the lowest bit: up to twice that). */
    @Override
    public CardDetails getCardDetails() {
        // Bytes used from the GetVersion answer: [0] vendor, [3] major, [4] minor, [5] storage
        // size.
        byte[] version = helper.getVersion();
        CardDetails details = new CardDetails();
        details.vendorID = version[0] & 0xFF;
        details.majorVersion = version[3] & 0xFF;
        details.minorVersion = version[4] & 0xFF;
        // The lowest bit is dropped, so a size that is "up to twice" reports the lower bound. For
        // example, 0x18 gives 1 << 12 = 4096, and 0x19 also gives 4096.
        details.totalMemory = 1 << ((version[5] & 0xFF) >> 1);
        // UID, ATQA, SAK, frame length and historical bytes come from the reader, not from any
        // card command.
        ProtocolDetails protocol = getReader().getProtocolDetails();
        details.uid = protocol.uid;
        details.atqa = protocol.atqa;
        details.sak = protocol.sak;
        details.maxTranscieveLength = protocol.maxTransceiveLength;
        details.historicalBytes = protocol.historicalBytes;
        return details;
    }

    @Override
    public byte[] getApplicationUID(IKeyData authkey) {
        throw DESFireEV3.notSupported();
    }

    @Override
    public byte[] selectVirtualCard(byte[] mcaid, IKeyData masterCAKey, IKeyData appCAKey) {
        throw DESFireEV3.notSupported();
    }

    @Override
    public IReader getReader() {
        return helper.getReader();
    }

    @Override
    public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams tParams,
            IKeyData sctrKey, IKeyData sctrAdditionalKey, int truncationLength, int paddingMethod) {
        throw DESFireEV3.notSupported();
    }
}
