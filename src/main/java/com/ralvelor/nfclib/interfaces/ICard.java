package com.ralvelor.nfclib.interfaces;

/**
 * A card that the library offers commands for.
 */
public interface ICard {
}
