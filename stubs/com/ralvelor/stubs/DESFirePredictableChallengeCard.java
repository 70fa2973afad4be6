/*
 * Stand-in for a MIFARE DESFire EV1 card with predictable challenges: not a real card. It is the
 * DESFire EV1 stand-in (DESFireEVCard) whose challenge RndB is derived from its authentication
 * counter (the AES-CMAC of the counter's three bytes under the key), which each authentication
 * moves on.
 */
package com.ralvelor.stubs;

public class DESFirePredictableChallengeCard extends DESFireEVCard {
    public int counter;

    public DESFirePredictableChallengeCard(byte[] uid, int counter) {
        super(uid, EV1, 0x18);
        this.counter = counter;
    }

    @Override
    protected byte[] challenge(byte[] key) {
        return cmac(key, le(counter++, 3));
    }
}
