/*
 * Stand-in for a MIFARE Identity card: not a real card. It is the DESFire EV1/EV2 stand-in
 * (DESFireEVCard) as the DESFire EV2 that the library's MIFAREIdentityHelper drives: the EV2 answer
 * to GetVersion (no public MIFARE Identity version is known), a PICC level with one AES key, EV2
 * authentication and secure messaging, and the engine's CommitTransaction. The Identity application, its FCI and its transactions are not played: the library has no
 * exchange that reaches them (its DF name and the Identity commands have no public source).
 */
package com.ralvelor.stubs;

public class MIFAREIdentityCard extends DESFireEVCard {

    public MIFAREIdentityCard(byte[] uid) {
        super(uid, EV2, 0x18);
    }
}
