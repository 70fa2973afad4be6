package com.ralvelor.taguard;

import static com.ralvelor.stubs.AppLauncher.card;
import static com.ralvelor.stubs.AppLauncher.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheCardTypeOfTheDiscoveredTag() {
        // The first child of the content view must show exactly the library's type name.
        assertEquals("NTag213", screen(card("ntag213")));
    }

    /** The DESFire detection needs the licence, which no one holds: the screen shows the refusal. */
    @Test
    public void showsThatTheDetectionOfADESFireCardWasRefused() {
        assertTrue(screen(card("desfire-ev2")).startsWith("Detection refused"));
    }
}
