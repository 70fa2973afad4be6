/*
 * Declares no members of its own; it only extends IPlusEV1SL1.
 */
package com.ralvelor.nfclib.plus;

public interface IPlusEV2SL1 extends IPlusEV1SL1{

}
