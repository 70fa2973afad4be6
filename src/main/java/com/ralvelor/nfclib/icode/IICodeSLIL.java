/*
 * Adds destroy and enable-privacy commands, each as an options overload beside a deprecated form
 * without options.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeSLIL extends IICodeLCommon {
   public byte[] destroy(byte options);

   @Deprecated
   public byte[] destroy();

   public byte[] enablePrivacy(byte options);

   @Deprecated
   public byte[] enablePrivacy();
}
