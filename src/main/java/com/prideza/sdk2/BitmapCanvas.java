/*
 * Draws images, lines, rectangles and width-wrapped text onto one caller-supplied Bitmap through a
 * single Canvas and one shared Paint. Each draw method returns a y coordinate at or below what it
 * drew, so callers can stack content top to bottom by feeding each result into the next call. The
 * shared Paint keeps whatever stroke width, text size, typeface and letter spacing the last call
 * set. The methods only change those settings when they differ.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class BitmapCanvas {
    private final Canvas canvas;
    private final Paint paint;
    private final Bitmap bitmap;
    private Context context;


    public BitmapCanvas(Context context, Bitmap bitmap) {
        this(context, bitmap, false);
    }

    public BitmapCanvas(Context context, Bitmap bitmap, boolean isAntiAlias) {
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
        this.canvas = new Canvas(bitmap);
        this.paint = new Paint();
        paint.setAntiAlias(isAntiAlias);
        paint.setColor(Color.BLACK);
        // Painting the whole bitmap white here overwrites any pixels it held before the canvas was
        // built.
        canvas.drawColor(Color.WHITE);
    }


    /**
     * Breaks msg into pieces no wider than maxWidth, each of at least one character. It grows a
     * prefix one character at a time and recurses on the rest. A null or empty msg gives an empty
     * list.
     */
    private List<String> splitTextForWidth(String msg, int maxWidth, Paint textPaint) {
        List<String> matchList = new ArrayList<>();
        if (msg == null || msg.isEmpty()) {
            return matchList;
        }
        float texWidth = textPaint.measureText(msg);
        if (texWidth <= maxWidth) {
            matchList.add(msg);
        } else {

            for (int i = 1; i <= msg.length(); i++) {
                String texStr = msg.substring(0, i);
                if (textPaint.measureText(texStr) > maxWidth) {
                    // Cuts before character i, the first one that pushed the prefix past maxWidth,
                    // but after the first character at the least.
                    int cut = Math.max(i - 1, 1);
                    matchList.add(msg.substring(0, cut));
                    matchList.addAll(splitTextForWidth(msg.substring(cut), maxWidth, textPaint));
                    break;
                }
            }
        }

        return matchList;
    }

    public int drawImage(int x, int y, Bitmap image) {
        canvas.drawBitmap(image, x, y, null);
        // Returns the image's bottom edge: y 100 with a 40-pixel-high image gives 140.
        return y + image.getHeight();
    }

    public int drawLine(int x, int y, int x1, int y1, int width) {
        // Stroke width stays on the shared Paint between calls, so it is set only when it differs;
        // drawRect uses the same check.
        if (paint.getStrokeWidth() != width) {
            paint.setStrokeWidth(width);
        }
        canvas.drawLine(x, y, x1, y1, paint);
        // Adds the stroke width below the lower endpoint: y 10, y1 20 and width 2 return 22.
        return Math.max(y, y1) + width;
    }

    public int drawRect(int x, int y, int x1, int y1, int width) {
        if (paint.getStrokeWidth() != width) {
            paint.setStrokeWidth(width);
        }
        canvas.drawRect(x, y, x1, y1, paint);
        return Math.max(y, y1) + width;
    }

    public int drawText(int x, int y, String msg, int textSizePixel) {
        // Uses the default typeface, and wraps at the bitmap's right edge through the
        // five-argument overload.
        return drawText(x, y, msg, textSizePixel, Typeface.DEFAULT);
    }

    /**
     * 在位图中绘制文字，按宽度自动换行
     *
     * @param msg              要打印的信息
     * @param textSizePixel    文字大小
     * @param typeface         文字字体
     * @param widthPixel       每行可用的宽度，单位像素
     * @param appendSpacePixel 字间距，单位像素
     * @param extraSpaceSize   每行文字追加的行间距，单位像素
     * @return 绘制后下一行的y坐标
     */
    public int drawText(int x, int y, String msg, int textSizePixel, Typeface typeface, int widthPixel, int appendSpacePixel, int extraSpaceSize) {
        if (paint.getTextSize() != textSizePixel) {
            paint.setTextSize(textSizePixel);
        }
        if (typeface != null && paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
        }
        // Android letter spacing is in ems, so pixels are divided by the text size: 4 px at a 20
        // px size gives 0.2. A text size of 0 makes this NaN or infinite.
        float ls = (float) appendSpacePixel / textSizePixel;

        if (paint.getLetterSpacing() != ls) {
            paint.setLetterSpacing(ls);
        }

        // Ascent is negative, so descent minus ascent is the positive line height in pixels.
        int textHeight = (int)(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);

        List<String> lines = new ArrayList<>();
        // msg must be non-null. Explicit newlines split it first, then each piece is trimmed and
        // wrapped; a blank piece yields no lines, so empty lines in msg are dropped.
        String[] texts = msg.split("\n");
        for (int i = 0; i < texts.length; i++) {
            lines.addAll(splitTextForWidth(texts[i].trim(),widthPixel,paint));
        }


        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // y is the text baseline, not its top, so the glyphs of the first line sit mostly
            // above the y passed in.
            canvas.drawText(line.trim(),x,y, paint);
            // The returned y is therefore the baseline for a following line, one line height plus
            // extraSpaceSize below the last one drawn.
            y = y + textHeight + extraSpaceSize;
        }
        return y;

    }

    public int drawText(int x, int y, String msg, int textSizePixel, Typeface typeface, int widthPixel) {
        // Defaults to no added letter spacing and 10 px of extra space between lines.
        return drawText(x, y, msg, textSizePixel, typeface, widthPixel, 0, 10);
    }

    /**
     * 在位图中绘制文字，可用宽度为从x到位图右边缘
     *
     * @param msg           要打印的信息
     * @param textSizePixel 文字大小
     * @return 绘制后下一行的y坐标
     */
    public int drawText(int x, int y, String msg, int textSizePixel, Typeface typeface) {
        // When x is at or past the right edge the width is zero or negative, and the splitter then
        // emits one character per line.
        return drawText(x, y, msg, textSizePixel, typeface, bitmap.getWidth() - x);
    }

    public Bitmap getDrawBitmap() {
        return bitmap;
    }
}
