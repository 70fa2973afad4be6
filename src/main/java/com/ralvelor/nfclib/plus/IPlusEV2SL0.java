/*
 * Declares no members of its own; it only extends IPlusEV1SL0.
 */
package com.ralvelor.nfclib.plus;

public interface IPlusEV2SL0 extends IPlusEV1SL0 {
   
}
