/*
 * Exception type whose message is produced by decodeString, a static routine that rebuilds a
 * string from a slice of a shared char table. The decoder copies length chars from position start.
 * It can optionally rebuild each char from a bit string and the previous result, then rotates left
 * by rotation places, optionally reverses, and subtracts offset from every char. It runs under
 * SyncState.lock because its loop index is the shared static SyncState.counter, and any Throwable
 * leaves unchecked through rethrow.
 */
package com.ralvelor.nfclib.exceptions;

import com.ralvelor.nfclib.tables.SyncState;

public class NfcServiceUnavailableException extends NxpNfcLibException {
   private static char[] table = {};

   public NfcServiceUnavailableException() {
      // intern() hands the superclass the canonical pooled instance of the decoded message.
      super(decodeString(true, new int[]{}, "").intern());
   }

   // Decodes a slice of the table: bit unpacking, rotation, optional reversal and a final offset.
   private static String decodeString(boolean reverse, int[] params, String bits) {
      // An empty params array returns before the lock is taken or the table is read; a non-empty
      // array needs at least four entries (start, length, offset, rotation) or the indexing below
      // throws.
      if (params.length == 0) return "";
      try {
         // A null bits skips the unpacking step; ISO-8859-1 maps each char to exactly one byte, so
         // bitBytes must be at least length long.
         byte[] bitBytes = bits != null?bits.getBytes("ISO-8859-1"):null;
         // counter is a static field shared by every caller, so holding the lock keeps concurrent
         // decodes from overwriting each other's loop index.
         synchronized(SyncState.lock) {
            int start = params[0];
            int length = params[1];
            int offset = params[2];
            int rotation = params[3];
            char[] source = table;
            char[] chars = new char[length];
            System.arraycopy(source, start, chars, 0, length);
            if(bitBytes != null) {
               char[] unpacked = new char[length];
               SyncState.counter = 0;

               char previous;
               for(previous = 0; SyncState.counter < length; ++SyncState.counter) {
                  if(bitBytes[SyncState.counter] == 1) {
                     // Each output char is twice the source char plus the bit, minus the previous
                     // output char; e.g. source 5, bit 1, previous 3 gives 10 + 1 - 3 = 8, which
                     // then becomes previous for the next char.
                     unpacked[SyncState.counter] = (char)((chars[SyncState.counter] << 1) + 1 - previous);
                  } else {
                     unpacked[SyncState.counter] = (char)((chars[SyncState.counter] << 1) - previous);
                  }

                  previous = unpacked[SyncState.counter];
               }

               chars = unpacked;
            }

            char[] copy;
            int split;
            // Left rotation: with length 5 and rotation 2, abcde becomes cdeab, because the first
            // 2 chars go to the tail at index 3 and the remaining 3 move to the front; rotation
            // must not exceed length.
            if(rotation > 0) {
               copy = new char[length];
               System.arraycopy(chars, 0, copy, 0, length);
               split = length - rotation;
               System.arraycopy(copy, 0, chars, split, rotation);
               System.arraycopy(copy, rotation, chars, 0, split);
            }

            if(reverse) {
               copy = new char[length];

               for(SyncState.counter = 0; SyncState.counter < length; ++SyncState.counter) {
                  copy[SyncState.counter] = chars[length - SyncState.counter - 1];
               }

               chars = copy;
            }

            // Subtracts params[2], the same value as offset, from every char; zero or negative
            // offsets leave the chars unchanged.
            if(offset > 0) {
               for(SyncState.counter = 0; SyncState.counter < length; ++SyncState.counter) {
                  chars[SyncState.counter] = (char)(chars[SyncState.counter] - params[2]);
               }
            }

            String result = new String(chars);
            return result;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to an unchecked type parameter lets any Throwable, checked ones included, propagate
    * without being declared; the RuntimeException return type only lets callers write throw
    * rethrow(...), and the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
