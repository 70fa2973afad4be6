/*
 * Finds the card type of one NFC tag by running a registry's detectors in order. setModules and
 * setTag must be called before resolve, which reads both fields. Around each detector the reader
 * is connected and then closed, and the first result other than UnknownCard is returned. A clone
 * detection is rethrown, a runtime failure is passed to that detector's handleError before the
 * next one runs, and any other exception ends the search. When nothing matches, the registry is
 * cleared, an analytics event is sent and UnknownCard is returned.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.tables.SyncState;

import java.util.Iterator;

final class CardTypeResolver {
    /**
     * Character table that decode copies slices from. It is filled by initChars in the static
     * initialiser before any decode call.
     */
    private static char[] encodedChars;
    /**
     * Each update stores a sum modulo 128, so this and flowState stay in 0..127.
     */
    private static int flowCounter = 0;
    private static int flowState;
    /**
     * Supplies the reader that resolve connects and closes, and is passed to every detector's
     * detect.
     */
    private CustomModules modules;
    private Tag tag;

    static {
        flowState = 1;
        // Runs first so the table exists before any method can decode from it.
        initChars();
        int i = flowCounter + 9;
        flowState = i % 128;
        if (i % 2 == 0) {
            ((CardTypeResolver) null).baseHashCode();
        }
    }

    static void initChars() {
        encodedChars = new char[]{};
    }

    /**
     * Returns this so it can be chained with setTag; resolve dereferences the stored modules, so
     * this must be set first.
     */
    final CardTypeResolver setModules(CustomModules customModules) {
        int i = flowState + 19;
        int i1 = i % 128;
        flowCounter = i1;
        this.modules = customModules;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        i1 += 37;
        flowState = i1 % 128;
        if (i1 % 2 == 0) {
            ((CardTypeResolver) null).baseHashCode();
        }
        return this;
    }

    /**
     * Returns this for chaining; resolve hands the stored tag to every detector it runs.
     */
    final CardTypeResolver setTag(Tag tag) {
        int i = flowCounter + 95;
        int i1 = i % 128;
        flowState = i1;
        this.tag = tag;
        i1 += 47;
        flowCounter = i1 % 128;
        return this;
    }

    /* Tries each detector in turn and returns the first card type that is not unknown. */
    final CardType resolve(DetectorRegistry detectorRegistry) {
        // Detectors run in the registry's iteration order, so an earlier detector wins when two
        // could match.
        Iterator<CardDetector> it = detectorRegistry.getDetectors().iterator();
        while (it.hasNext()) {
            int i = flowState + 39;
            flowCounter = i % 128;
            CardDetector cardDetector = it.next();
            try {
                this.modules.getTransceive().getReader().connect();
                cardDetector.setTag(this.tag);
                CardType cardType = cardDetector.detect(this.modules);
                this.modules.getTransceive().getReader().close();
                // On a match the method returns without clearing the registry; clearDetectors only
                // runs on the clone, checked-exception and no-match paths.
                if (cardType != CardType.UnknownCard) {
                    return cardType;
                }
            } catch (CloneDetectedException e) {
                this.modules.getTransceive().getReader().close();
                detectorRegistry.clearDetectors();
                throw e;
            } catch (RuntimeException e) {
                this.modules.getTransceive().getReader().close();
                cardDetector.handleError(e);
                continue;
            } catch (Exception unused) {
                this.modules.getTransceive().getReader().close();
                detectorRegistry.clearDetectors();
                break;
            }
            int i1 = flowState + 25;
            flowCounter = i1 % 128;
        }
        detectorRegistry.clearDetectors();
        // Reports the failed detection, using an event name built by decode and interned.
        AnalyticsTracker.getInstance().sendEvent(decode(false, "", new int[0]).intern());
        CardType cardType = CardType.UnknownCard;
        int i2 = flowState + 43;
        flowCounter = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 78 / 0;
        }
        return cardType;
    }

    /* Decodes a string from the shared char table: offset, length, shift and rotation come from iArr. */
    private static String decode(boolean z, String str, int[] iArr) {
        // Returns before any table access, since indices 0 to 3 of iArr are read below.
        if (iArr.length == 0) return "";
        try {
            // Each byte of str acts as a per-character flag: a value of 1 adds one in the doubling
            // step below.
            byte[] bArr = str != null ? str.getBytes("ISO-8859-1") : null;
            String str2;
            // The loop index SyncState.counter is a shared static, so all passes run under its
            // lock.
            synchronized (SyncState.lock) {
                // Index 0 is the start offset in the table, 1 the length, 2 a value subtracted
                // from every char, 3 a rotation count.
                int i = iArr[0];
                int i1 = iArr[1];
                int i2 = iArr[2];
                int i3 = iArr[3];
                char[] cArr = encodedChars;
                char[] cArr2 = new char[i1];
                // If offset plus length runs past the table, arraycopy throws and sneakyThrow
                // rethrows it.
                System.arraycopy(cArr, i, cArr2, 0, i1);
                if (bArr != null) {
                    char[] cArr3 = new char[i1];
                    char c = 0;
                    for (SyncState.counter = 0; SyncState.counter < i1; SyncState.counter++) {
                        if (bArr[SyncState.counter] == 1) {
                            // Each output is twice the input plus the flag, minus the previous
                            // output; inputs 3 and 5 with flags 1 and 0 give 7, then 10 minus 7 =
                            // 3.
                            cArr3[SyncState.counter] = (char) (((cArr2[SyncState.counter] << 1) + 1) - c);
                        } else {
                            cArr3[SyncState.counter] = (char) ((cArr2[SyncState.counter] << 1) - c);
                        }
                        c = cArr3[SyncState.counter];
                    }
                    cArr2 = cArr3;
                }
                if (i3 > 0) {
                    char[] cArr4 = new char[i1];
                    System.arraycopy(cArr2, 0, cArr4, 0, i1);
                    // These two copies rotate left by i3: with length 5 and i3 = 2, "abcde"
                    // becomes "cdeab".
                    System.arraycopy(cArr4, 0, cArr2, i1 - i3, i3);
                    System.arraycopy(cArr4, i3, cArr2, 0, i1 - i3);
                }
                if (z) {
                    char[] cArr5 = new char[i1];
                    for (SyncState.counter = 0; SyncState.counter < i1; SyncState.counter++) {
                        cArr5[SyncState.counter] = cArr2[(i1 - SyncState.counter) - 1];
                    }
                    cArr2 = cArr5;
                }
                if (i2 > 0) {
                    for (SyncState.counter = 0; SyncState.counter < i1; SyncState.counter++) {
                        // Char subtraction wraps modulo 65536, so a result below zero becomes a
                        // high code unit.
                        cArr2[SyncState.counter] = (char) (cArr2[SyncState.counter] - iArr[2]);
                    }
                }
                str2 = new String(cArr2);
            }
            return str2;
        } catch (Throwable th) {
            // Rethrows every failure, checked ones included, unchanged and without wrapping.
            throw sneakyThrow(th);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
