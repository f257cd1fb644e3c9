/*
 * Print head resolution as dots per millimetre; DPI_203 gives 8 dots per mm.
 */
package com.prideza.sdk2.model;

/**
 * A print head's resolution.
 */
public enum Dpi {
    DPI_203(8);

    private final int dotsPerMm;

    Dpi(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    public int getDotsPerMm() {
        return dotsPerMm;
    }
}
