package com.prideza.sdk2;

import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;

/**
 * How {@link Printer#print(android.graphics.Bitmap, int, PrinterConfig)} prints a bitmap. By
 * default: TSC at 203 dpi on continuous paper, one copy, no slicing, and a page as wide and as
 * tall as the bitmap.
 */
public class PrinterConfig {
    private int width;
    private int height;
    private Dpi dpi = Dpi.DPI_203;
    private Instruction instruction = Instruction.TSC;
    private PaperType paperType = PaperType.PAPER_TYPE_CONTINUOUS;
    private int printCount = 1;
    private boolean slice;

    /**
     * Page (label) size in mm; the bitmap is scaled to the width. 0 or less takes the size from
     * the bitmap.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setDpi(Dpi dpi) {
        this.dpi = dpi;
    }

    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public void setPaperType(PaperType paperType) {
        this.paperType = paperType;
    }

    public void setPrintCount(int count) {
        this.printCount = count;
    }

    /**
     * When set, a bitmap taller than the page is printed as several pages of the page height.
     */
    public void setSlice(boolean slice) {
        this.slice = slice;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Dpi getDpi() {
        return dpi;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public PaperType getPaperType() {
        return paperType;
    }

    public int getPrintCount() {
        return printCount;
    }

    public boolean isSlice() {
        return slice;
    }
}
