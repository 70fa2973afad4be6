/*
 * Stand-in plumbing for tests and the launcher: Robolectric's own IsoDep shadow answers from a canned
 * queue. This one runs the platform's code, so that every exchange reaches the stand-in card.
 */
package com.ralvelor.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.io.UncheckedIOException;

import static com.ralvelor.stubs.ShadowTagTechnology.tech;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    @Override
    protected boolean isConnected() {
        return tech(realIsoDep).isConnected();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        tech(realIsoDep).connect();
    }

    @Implementation
    @Override
    protected void close() {
        try {
            tech(realIsoDep).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return tech(realIsoDep).transceive(data, true);
    }

}
