package com.ralvelor.nfclib.interfaces;

/**
 * A card the library offers operations for. Its families' interfaces extend it.
 */
public interface ICard {
}
