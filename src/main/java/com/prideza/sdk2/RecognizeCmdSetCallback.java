package com.prideza.sdk2;

/**
 * Receives the index of the recognised command set: 0 TSC, 1 CPCL, 2 ESC, 3 ZPL, -1 none.
 */
public interface RecognizeCmdSetCallback {
    void recognize(int cmdSet);
}
