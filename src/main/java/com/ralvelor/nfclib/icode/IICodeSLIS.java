/*
 * Adds the same destroy and privacy pair as the L variant plus an EPC read, on top of the S-series
 * password contract.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIS extends IICodeSCommon {
   public byte[] readEPC(byte options);

   public byte[] destroy(byte options);

   @Deprecated
   public byte[] destroy();

   public byte[] enablePrivacy(byte options);

   @Deprecated
   public byte[] enablePrivacy();
}
