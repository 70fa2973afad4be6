package com.ralvelor.nfclib.interfaces;

/**
 * A card that carries the maker's originality signature.
 */
public interface IOriginalityChecker {
}
