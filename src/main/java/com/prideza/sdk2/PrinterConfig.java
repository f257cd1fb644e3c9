package com.prideza.sdk2;

import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;

public class PrinterConfig {
    public void setSize(int width, int height) { throw new UnsupportedOperationException("SKELETON"); }
    public void setDpi(Dpi dpi) { throw new UnsupportedOperationException("SKELETON"); }
    public void setInstruction(Instruction instruction) { throw new UnsupportedOperationException("SKELETON"); }
    public void setPaperType(PaperType paperType) { throw new UnsupportedOperationException("SKELETON"); }
    public void setPrintCount(int count) { throw new UnsupportedOperationException("SKELETON"); }
    public void setSlice(boolean slice) { throw new UnsupportedOperationException("SKELETON"); }
}
