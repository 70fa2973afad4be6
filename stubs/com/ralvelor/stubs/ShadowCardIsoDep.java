/*
 * Stand-in plumbing for tests and the launcher: Robolectric's own IsoDep shadow answers from a canned
 * queue. This one runs the platform's code, so that every exchange reaches the stand-in card. It is a
 * ShadowTagTechnology: IsoDep's connect, close and isConnected are bridges that Robolectric leaves
 * as they are, so they reach the shadow of BasicTagTechnology, which must then be this one.
 */
package com.ralvelor.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowTagTechnology {
}
