/*
 * Stand-in for a MIFARE Identity card: not a real card. It is the DESFire EV1/EV2 stand-in
 * (DESFireEVCard) as the DESFire EV2 that the library's MIFAREIdentityHelper drives: the EV2 answer
 * to GetVersion (no public MIFARE Identity version is known), a PICC level with one AES key, EV2
 * authentication and secure messaging, and CommitTransaction (C7, no option; MAC mode in a session)
 * of the DESFire EV2 data sheet, which has nothing to commit as the engine applies each change at
 * once. The Identity application, its FCI and its transactions are not played: the library has no
 * exchange that reaches them (its DF name and the Identity commands have no public source).
 */
package com.ralvelor.stubs;

public class MIFAREIdentityCard extends DESFireEVCard {

    public MIFAREIdentityCard(byte[] uid) {
        super(uid, EV2, 0x18);
    }

    @Override
    protected byte[] command(int ins, byte[] data) {
        if (ins == 0xC7) {
            open(ins, data, 0, sessionMode(), 0);
            return seal(new byte[0], sessionMode());
        }
        return super.command(ins, data);
    }
}
