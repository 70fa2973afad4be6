package com.ralvelor.nfclib.ntag;

/**
 * NTAG 213/215/216 operations that the DNA variants build on.
 */
public interface INTag213215216 {

    /**
     * Takes the page number as the caller gives it; the interface sets no range.
     */
    void setMirrorPage(int mirrorPageNum);
}
