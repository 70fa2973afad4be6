/*
 * Wraps a java.security.Key that can be read and replaced.
 */
package com.ralvelor.nfclib.interfaces;

import java.security.Key;

/**
 * Opaque key handle.
 */
public interface IKeyData {
    Key getKey();

    void setKey(Key key);
}
