package com.prideza.sdk2;

import android.graphics.Bitmap;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns a bitmap into the commands that print it on the configured paper in the configured
 * command set.
 */
public class BitmapCommandBuilder {

    /**
     * The bitmap is scaled to the page width (keeping its proportions) and cut to black and white:
     * darker than the cutoff prints, lighter stays white. threshold scales the image's own grey
     * cutoff (1 keeps it, more prints darker; see {@link FImage#threshold}). Without slicing the result is one page; with slicing a bitmap
     * taller than the page gives one command per page-high part. UNKNOWN gives no commands.
     */
    public static List<Cmd> build(PrinterConfig config, Bitmap bitmap, int threshold) {
        List<Cmd> cmds = new ArrayList<>();
        Dpi dpi = config.getDpi() != null ? config.getDpi() : Dpi.DPI_203;
        int dotsPerMm = dpi.getDotsPerMm();
        int width = config.getWidth() > 0 ? config.getWidth() * dotsPerMm : (bitmap.getWidth() + 7) / 8 * 8;
        int scaledHeight = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        int height = config.getHeight() > 0 ? config.getHeight() * dotsPerMm : scaledHeight;
        int widthMm = (width + dotsPerMm - 1) / dotsPerMm;
        int heightMm = (height + dotsPerMm - 1) / dotsPerMm;
        int count = Math.max(1, config.getPrintCount());

        Bitmap scaled = BitmapUtil.resizeBitmap(bitmap, width, scaledHeight);
        Bitmap bw = FImage.threshold(scaled, threshold, 0, false);
        List<Bitmap> parts = config.isSlice() ? BitmapUtil.cutBitmapByHeight(bw, height) : Collections.singletonList(bw);

        Instruction instruction = config.getInstruction() != null ? config.getInstruction() : Instruction.UNKNOWN;
        PaperType paperType = config.getPaperType() != null ? config.getPaperType() : PaperType.PAPER_TYPE_CONTINUOUS;
        for (Bitmap part : parts) {
            switch (instruction) {
                case TSC: {
                    Tspl tspl = new Tspl(widthMm, heightMm, paperType.getGapMm());
                    tspl.addCls();
                    tspl.addBitmap(0, 0, part, width, Tspl.BITMAP_MODE.OVERWRITE, false);
                    tspl.addPrint(count);
                    cmds.add(tspl);
                }
                break;
                case CPCL: {
                    Cpcl cpcl = new Cpcl();
                    cpcl.addPageStart(height, count);
                    cpcl.addPageWidth(width);
                    cpcl.addBitmap(0, 0, part);
                    cpcl.addPrint();
                    cmds.add(cpcl);
                }
                break;
                case ZPL: {
                    Zpl zpl = new Zpl();
                    zpl.addStart();
                    zpl.addPrintWidth(width);
                    zpl.addLabelLength(height);
                    zpl.addBitmap(0, 0, part);
                    zpl.addPrintQuantity(count);
                    zpl.addEnd();
                    cmds.add(zpl);
                }
                break;
                case ESC: {
                    Esc esc = new Esc();
                    esc.initPrinter();
                    esc.setPrintableWidth(width);
                    for (int i = 0; i < count; i++) {
                        esc.addBitmap(part, false);
                    }
                    cmds.add(esc);
                }
                break;
                default:
                    break;
            }
        }
        return cmds;
    }
}
