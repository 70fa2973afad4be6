/*
 * Stand-in plumbing for tests and the launcher: Robolectric's own shadow of the tag technologies only
 * keeps a connected flag. This one lets connect, close and isConnected run the platform's code, so
 * that they reach the tag's service, which is the stand-in card.
 */
package com.ralvelor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.UncheckedIOException;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology extends ShadowBasicTagTechnology {
    @RealObject
    private Object realTechnology;

    @Implementation
    @Override
    protected boolean isConnected() {
        return tech(realTechnology).isConnected();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        tech(realTechnology).connect();
    }

    @Implementation
    @Override
    protected void close() {
        try {
            tech(realTechnology).close();
        } catch (IOException e) {
            // This override declares no checked exception, so an IOException from the platform's
            // close leaves here as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    private static TechReflector tech(Object technology) {
        return reflector(TechReflector.class, technology);
    }

    /** The platform's own code of the tag technologies. */
    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TechReflector {
        @Direct
        boolean isConnected();

        @Direct
        void connect() throws IOException;

        @Direct
        void close() throws IOException;
    }
}
