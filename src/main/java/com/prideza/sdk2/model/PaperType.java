package com.prideza.sdk2.model;

/**
 * The paper kind, with the gap between labels in mm (TSPL's GAP).
 */
public enum PaperType {
    /** Continuous paper: no gap. */
    PAPER_TYPE_CONTINUOUS(0);

    private final int gapMm;

    PaperType(int gapMm) {
        this.gapMm = gapMm;
    }

    public int getGapMm() {
        return gapMm;
    }
}
