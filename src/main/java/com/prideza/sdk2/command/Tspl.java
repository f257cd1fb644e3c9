package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.ThreadPool;
import com.prideza.sdk2.util.ZLibUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Builds a TSPL label command by appending text and bytes through addData. Most commands end with
 * "\r\n", and text goes out as GB18030.
 */
public class Tspl extends Cmd {

    /**
     * The code compares only against PRINT_COLOR_RED. Any other value is treated as black.
     */
    public static final int PRINT_COLOR_BLACK = 49;
    public static final int PRINT_COLOR_RED = 50;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_180 = 180;

    public static final int ROTATION_360 = 360;
    public static final int ROTATION_90 = 90;
    //条形码数据格式
    public static final String BARCODE_CODE_128M = "128M";
    public static final String BARCODE_CODE_EAN128 = "EAN128";
    public static final String BARCODE_CODE_25 = "25";
    public static final String BARCODE_CODE_25C = "25C";
    public static final String BARCODE_CODE_39 = "39";
    public static final String BARCODE_CODE_39C = "39C";
    public static final String BARCODE_CODE_93 = "93";
    public static final String BARCODE_CODE_128 = "128";
    public static final String BARCODE_CODE_CODEBAR = "CODA";
    public static final String BARCODE_CODE_POST = "POST";
    public static final String BARCODE_CODE_UPCA = "UPCA";
    public static final String BARCODE_CODE_UPCA_2 = "UPCA+2";
    public static final String BARCODE_CODE_UPCA_5 = "UPCA+5";
    public static final String BARCODE_CODE_UPCE13 = "UPCE13";
    public static final String BARCODE_CODE_UPCE13_2 = "UPCE13+2";

    public static final String BARCODE_CODE_UPCE13_5 = "UPCE13+5";
    public static final String BARCODE_CODE_EAN13 = "EAN13";
    public static final String BARCODE_CODE_EAN13_2 = "EAN13+2";
    public static final String BARCODE_CODE_EAN13_5 = "EAN13+5";
    public static final String BARCODE_CODE_EAN8 = "EAN8";
    public static final String BARCODE_CODE_EAN8_2 = "EAN8+2";
    public static final String BARCODE_CODE_EAN8_5 = "EAN8+5";
    public static final String BARCODE_CODE_CPOST = "CPOST";
    public static final String BARCODE_CODE_MSI = "MSI";
    public static final String BARCODE_CODE_MSIC = "MSIC";
    public static final String BARCODE_CODE_PLESSEY = "PLESSEY";
    public static final String BARCODE_CODE_ITF14 = "ITF14";
    public static final String BARCODE_CODE_EAN14 = "EAN14";
    public static final String BARCODE_ERROR_LEVEL_LOW = "L";
    public static final String BARCODE_ERROR_LEVEL_MEDIUM = "M";
    public static final String BARCODE_ERROR_LEVEL_Q = "Q";
    public static final String BARCODE_ERROR_LEVEL_HEIGHT = "H";
    public static final String FONT_1 = "1";
    public static final String FONT_10 = "10";
    public static final String FONT_2 = "2";
    //字体名称
    public static final String FONT_3 = "3";
    public static final String FONT_4 = "4";
    public static final String FONT_5 = "5";
    public static final String FONT_6 = "6";
    public static final String FONT_7 = "7";
    public static final String FONT_8 = "8";
    public static final String FONT_9 = "9";
    public static final String FONT_K = "K";
    public static final String FONT_TSS24 = "TSS24.BF2";//24号字体
    public static final String FONT_TST24 = "TST24.BF2";//24号字体
    private static final byte[] CRLF = new byte[]{0x0D, 0x0A};
    /**
     * 压缩模式下每段位图的点数上限
     */
    private static final int ZLIB_BITMAP_DOT_MAX = 147456;//256 * 576

    /**
     * compose label command
     *
     * @param width  label width,mm
     * @param height label height,mm
     * @param gap    label gap,mm
     */
    public Tspl(int width, int height, int gap) {
        // Both constructors queue a bare CRLF first. This one then adds SIZE and GAP in mm.
        addData("\r\n");
        addSize(width, height);
        addGap(gap);
    }

    public Tspl() {
        addData("\r\n");
    }

    private byte[] getBytes(String data) {
        // Null or empty text yields null rather than an empty array, and that null is passed on to
        // addData(byte[]).
        if (data == null || data.isEmpty())
            return null;
        byte[] databyte = null;
        try {
            //凡是调用到这个getByte方法的都认为应该发送GB18030
            if (data != null && !data.isEmpty())
                databyte = data.getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            // If the charset is unavailable, the error is only printed and null is returned.
            e.printStackTrace();
        }
        return databyte;
    }


    /**
     * 返回打印机状态指令
     *
     * @return 返回打印机状态指令
     */
    public static byte[] getPrinterStatusBytes() {
        // Each call returns a new array. The query starts with CRLF.
        return new byte[]{0x0D, 0x0A, 0x1B, 0x21, 0x3F};

    }

    /**
     * 以GB18030编码添加文本数据
     *
     * @param data data
     */
    public synchronized void addData(String data) {
        addData(getBytes(data));
    }

    /**
     * 以GB18030编码添加文本数据并换行
     *
     * @param data data
     */
    public synchronized void addDataLineFeed(String data) {
        addData(getBytes(data), true);
    }

    /**
     * 设置标签打印方向
     *
     * @param directionValue 打印方向1为正向 0为反向
     * @param mirrorImage    1：镜像 0：非镜像
     */
    public synchronized void addDirection(boolean directionValue, boolean mirrorImage) {
        addData("DIRECTION " + (directionValue ? "1" : "0") + "," + (mirrorImage ? "1" : "0") + "\r\n");
    }

    /**
     * 设置反馈信息
     *
     * @param mode 反馈模式 {@link RESPONSE_MODE}
     */
    public synchronized void addResponseMode(RESPONSE_MODE mode) {
        addData("SET RESPONSE " + mode.getValue() + "\r\n");
    }

    /**
     * 声音提示：设置蜂鸣器
     *
     * @param level    level
     * @param interval interval
     */
    public synchronized void addSound(int level, int interval) {
        addData("SOUND " + level + "," + interval + "\r\n");
    }

    /**
     * 设置成裁刀的模式
     *
     * @param flag true：使能、false ：禁用
     */
    @Deprecated
    public synchronized void addCutter(boolean flag) {
        // true sends "SET CUTTER 1", the same as addCutter(1).
        addData("SET CUTTER " + (flag ? "1" : "OFF") + "\r\n");
    }

    /**
     * 设置裁刀模式
     *
     * @param pieces 大于0时每隔该张数裁切一次，否则关闭裁刀
     */
    public synchronized void addCutter(int pieces) {
        // Zero and negative values both turn the cutter OFF.
        addData(pieces > 0 ? "SET CUTTER " + pieces + "\r\n" : "SET CUTTER OFF\r\n");
    }

    public synchronized void addCutterBatch() {
        addData("SET CUTTER BATCH\r\n");
    }

    public synchronized void addCutterPieces(short piece) {
        // The value is sent unchecked, so 0 or a negative value goes to the printer as is.
        addData("SET CUTTER " + piece + "\r\n");
    }

    /**
     * 打开钱箱
     *
     * @param m  m
     * @param t1 t1
     * @param t2 t2
     */
    public synchronized void addCashdrwer(int m, int t1, int t2) {
        addData("CASHDRAWER " + m + "," + t1 + "," + t2 + "\r\n");
    }

    public synchronized void addDensity(int value) {
        addData("DENSITY " + value + "\r\n");
    }

    /**
     * 设置标签速度
     *
     * @param value value
     */
    public synchronized void addSpeed(int value) {
        addData("SPEED " + value + "\r\n");
    }

    public synchronized void addShif(int dis) {
        addData("SHIFT " + dis + "\r\n");
    }

    public synchronized void addOffset(int dis) {
        // OFFSET carries an mm unit, while SHIFT sends a bare number.
        addData("OFFSET " + dis + " mm" + "\r\n");
    }

    public synchronized void addReference(int x, int y) {
        addData("REFERENCE " + x + "," + y + "\r\n");
    }

    /**
     * 设置半切功能
     *
     * @param flag flag
     */
    public synchronized void addPartialCutter(boolean flag) {
        addData("SET PARTIAL_CUTTER " + (flag ? "ON" : "OFF") + "\r\n");
    }

    /**
     * 设置剥离模式，ON：开启 OFF：关闭
     *
     * @param flag flag
     */
    public synchronized void addPeel(boolean flag) {
        addData("SET PEEL " + (flag ? "ON" : "OFF") + "\r\n");
    }

    /**
     * 设置撕纸模式，ON：开启 OFF：关闭
     *
     * @param flag flag
     */
    public synchronized void addTear(boolean flag) {
        addData("SET TEAR " + (flag ? "ON" : "OFF") + "\r\n");
    }

    /**
     * 设置成为重打功能的模式
     *
     * @param flag flag
     * @note ON开启重打功能，OFF关闭重打功能。
     */
    public synchronized void addReprint(boolean flag) {
        addData("SET REPRINT " + (flag ? "ON" : "OFF") + "\r\n");
    }

    /**
     * 设置PRINTKEY功能开关
     *
     * @param flag flag
     */
    public synchronized void addPrintKey(boolean flag) {
        addData("SET PRINTKEY " + (flag ? "ON" : "OFF") + "\r\n");
    }

    /**
     * 设置PRINTKEY每次打印的张数
     *
     * @param count count
     */
    public synchronized void addPrintKey(int count) {
        addData("SET PRINTKEY " + count + "\r\n");
    }

    /**
     * 设置标签纸宽度和长度,需要加mm
     *
     * @param width  width
     * @param height height
     */
    public void addSize(int width, int height) {
        addData("SIZE " + width + " mm," + height + " mm" + "" + "\r\n");
    }

    /**
     * 设置标签间隙的宽度
     *
     * @param l l
     */
    public void addGap(int l) {
        // The second GAP value is always 0 mm.
        addData("GAP " + l + " mm,0 mm" + "\r\n");
    }

    /**
     * 设置黑标的高度
     *
     * @param l l
     */
    public void addBlineGap(int l) {
        // The second BLINE value is always 0 mm.
        addData("BLINE " + l + " mm,0 mm" + "\r\n");
    }

    /**
     * 清除图像缓冲区
     */
    public synchronized void addCls() {
        addData("CLS" + "\r\n");
    }

    /**
     * 送纸命令
     *
     * @param m 直接往前走m距离即可
     */
    public synchronized void addFeed(int m) {
        addData("FEED " + m + "\r\n");
    }

    /**
     * 退纸命令
     *
     * @param m 往后退m距离
     */
    public synchronized void addBackFeed(int m) {
        addData("BACKFEED " + m + "\r\n");
    }

    /**
     * 立即送纸到下一个标签的起始位置
     */
    public synchronized void addFormFeed() {
        addData("FORMFEED" + "\r\n");
    }

    /**
     * 送纸到下一个标签的起始处不超过m distance
     *
     * @param m m
     */
    public synchronized void addLimitFeed(int m) {
        addData("LIMITFEED " + m + "\r\n");
    }

    /**
     * 发送HOME命令
     */
    public synchronized void addHome() {
        addData("HOME" + "\r\n");

    }

    /**
     * 设置打印份数
     *
     * @param copiesNumber copiesNumber
     */
    public synchronized void addPrint(int copiesNumber) {
        addData("PRINT " + copiesNumber + "\r\n");
    }

    /**
     * 设置打印份数和套数
     *
     * @param copiesNumber copiesNumber
     * @param setNumber    setNumber
     */
    public synchronized void addPrint(int copiesNumber, int setNumber) {
        addData("PRINT " + copiesNumber + "," + setNumber + "\r\n");
    }

    /**
     * 这条命令可以用于初始化打印机
     */
    public synchronized void addResetPrinter() {
        addData(new byte[]{0x1B, 0x21, 0x52, 0x0D, 0x0A});
    }

    /**
     * 打印自检页
     */
    public synchronized void addSelfTest() {
        addData("SELFTEST\r\n");
    }

    /**
     * 查询打印机代码页
     */
    public synchronized void addQueryPrinterCodePage() {
        addData("~!I\r\n");
    }

    /**
     * 查询打印机文件
     */
    public synchronized void addQueryPrinterFile() {
        addData("~!F\r\n");
    }

    /**
     * 查询打印机里程
     */
    public synchronized void addQueryPrinterLife() {
        addData("~!@\r\n");
    }

    /**
     * 查询打印机内存
     */
    public synchronized void addQueryPrinterMemory() {
        addData("~!A\r\n");
    }

    /**
     * 查询打印机型号
     */
    public synchronized void addQueryPrinterModel() {
        addData("~!T\r\n");
    }

    /**
     * 查询打印机状态
     */
    public synchronized void addQueryPrinterStatus() {
        // Appends the same bytes returned by getPrinterStatusBytes.
        addData(getPrinterStatusBytes());
    }

    /**
     * 查询打印机版本
     */
    public synchronized void addQueryPrinterVersion() {
        // The line ending comes from the addData(byte[], boolean) overload, unlike the other
        // commands, which append "\r\n" themselves.
        addDataLineFeed("VERSION");
    }

    /**
     * 文件下载，包括文本和二进制，只处理.BAS文件
     *
     * @param fileName file name
     * @param content  content
     */
    public synchronized void addDownloadProgramFile(String fileName, byte[] content) {
        // Names not ending in ".BAS" (case-sensitive) add nothing. The body ends with CRLF, EOP,
        // CRLF.
        if (fileName.endsWith(".BAS")) {
            addData("DOWNLOAD " + "\"" + fileName + "\"" + "\r\n");
            addData(content);
            addData("\r\n" + "EOP" + "\r\n");
        }
    }

    /**
     * 文件下载，包括文本和二进制
     *
     * @param fileName file name
     * @param content  content
     */
    public synchronized void addDownloadDataFile(String fileName, byte[] content) {
        // The length-prefixed form works for any file name. The length is the byte count of
        // content, and a null content throws here.
        String commandHead = String.format("DOWNLOAD \"%s\",%d,", fileName, content.length);
        addData(commandHead);
        addData(content);
        addData(CRLF);
    }

    /**
     * 运行文本或者二进制文件，只执行.BAS文件
     *
     * @param fileName file name
     */
    public synchronized void addRunProgramFile(String fileName) {
        // Only names ending in ".BAS" (case-sensitive) produce a RUN command.
        if (fileName.endsWith(".BAS")) {
            addData("RUN " + "\"" + fileName + "\"" + "\r\n");
        }
    }

    /**
     * 删除文件
     *
     * @param fileName file name
     */
    public synchronized void addDeleteFile(String fileName) {
        addData("KILL \"" + fileName + "\"\r\n");
    }

    /**
     * 下载图片，先转化成与设置对应size大小的位图数据
     *
     * @param bitmap     位图
     * @param fileName   文件名
     * @param printWidth 宽度（点），向上取整为8的倍数
     */
    public synchronized void addDownloadBMP(Bitmap bitmap, String fileName, int printWidth) {
        //获取图片出来位图
        int bmpWidth = (int) (Math.ceil((double) printWidth / 8) * 8);
        // The height keeps the source aspect ratio and is truncated. For example, a 1000x500
        // source at width 384 gives 192 rows.
        int bmpHeight = (int) (bmpWidth * bitmap.getHeight() / (double) bitmap.getWidth());
        byte[] dotData = BitmapUtil.getDotMatrixOfBitmapForPrint(
                BitmapUtil.resizeBitmap(bitmap, bmpWidth, bmpHeight), false, false);

        //拼接成用于保存bmp文件的字节数组
        int bmpFileSize = 14 + 10 * 4 + dotData.length;
        ByteBuffer buffer = ByteBuffer.allocate(bmpFileSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 文件头
        buffer.put(new byte[]{ 'B','M' });
        // This is the total file size, headers included.
        buffer.putInt(bmpFileSize);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        // This is the offset of the pixel data: the header size, 54.
        buffer.putInt(14 + 10 * 4);

        // 位图头
        buffer.putInt(40); // 头信息大小
        buffer.putInt(bmpWidth);
        buffer.putInt(bmpHeight);
        buffer.putShort((short) 1); // 图像层数
        buffer.putShort((short) 1); // 每像素1位
        buffer.putInt(0); // 无压缩
        buffer.putInt(dotData.length); // 图像数据大小
        buffer.putInt(bmpWidth);
        buffer.putInt(bmpHeight);
        buffer.putInt(0); // 颜色索引表
        buffer.putInt(0);

        //拼接位图数据
        buffer.put(dotData);
        // The backing array is exactly bmpFileSize long and fully written, so it is sent whole.
        // clear() only resets the position and leaves the bytes intact.
        byte[] bmpDataFinal = buffer.array();
        buffer.clear();
        // The length in DOWNLOAD counts the whole BMP file, header included, not just the dot
        // data.
        addData("DOWNLOAD \"" + fileName + "\"," + bmpDataFinal.length + ",");
        addData(bmpDataFinal);
        addData(CRLF);
    }

    /**
     * 以位图的方式打印文字
     *
     * @param x        x
     * @param y        y
     * @param rotation 旋转角度
     * @param fontSize 字号
     * @param text     文字
     * @param typeface 字体
     */
    public synchronized void addTextByBitmap(int x, int y, int rotation, int fontSize,
            String text, Typeface typeface) {
        // Null or empty text adds nothing.
        if (text != null && text.length() > 0) {
            Paint paint = new Paint();
            // Anti-aliasing is off so glyph edges have no grey pixels before the conversion to one
            // bit per dot.
            paint.setAntiAlias(false);
            paint.setTypeface(typeface);
            paint.setColor(Color.BLACK);
            paint.setTextSize(fontSize);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The width is the measured text advance truncated to int, and the height is bottom
            // minus top, where top is negative, so that the descenders below the baseline at |top|
            // fit. createBitmap throws if either dimension comes out as 0.
            Bitmap bitmap = Bitmap.createBitmap((int) (paint.measureText(text)),
                    (int) Math.ceil(fontMetrics.bottom - fontMetrics.top),
                    Bitmap.Config.RGB_565);

            //将文字绘制到bitmap
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // The baseline is placed at |top|, so the tallest glyphs start at row 0.
            canvas.drawText(text, 0, Math.abs(fontMetrics.top), paint);
            Bitmap bitmapRotate = BitmapUtil.rotateBitmap(bitmap, rotation);

            //将bitmap转化为指令打印至打印机
            addBitmap(x, y, bitmapRotate, bitmapRotate.getWidth(), BITMAP_MODE.OR, false);
        }
    }

    /**
     * 打印图片,宽度将被处理为8的倍数
     *
     * @param x               像素坐标x
     * @param y               像素坐标y
     * @param bitmap          位图
     * @param printWidth      打印宽度（点）
     * @param mode            掩盖模式
     * @param thresholdOption 传给FImage.threshold的参数
     */
    public void addBitmap(int x, int y, Bitmap bitmap, int printWidth, BITMAP_MODE mode, final boolean thresholdOption) {
        if (bitmap != null) {
            // Negative coordinates are clamped to 0 before the command is built.
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            // The print width is rounded up to a whole number of bytes per row. For example, 201
            // becomes 208, while 200 stays 200.
            int width = (int) Math.ceil((double) printWidth / 8) * 8;
            // The height scales with the width using integer math, multiplying first. For example,
            // a 300x150 source at width 208 gives 150*208/300 = 104 rows.
            bitmap = FImage.threshold(BitmapUtil.resizeBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth()), 0, 1, thresholdOption);
            if (mode != BITMAP_MODE.OVERWRITE_COMPRESS) {
                byte[] data = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, false);
                // width / 8 is the number of bytes per row. The uncompressed form sends the raw
                // dot data with no length field.
                addData("BITMAP " + x + "," + y + "," + width / 8 + "," + bitmap.getHeight() + "," + mode.getValue() + ",");
                addData(data);
                addData(CRLF);
            } else {
                //按高度切分位图，各段并行压缩
                List<Bitmap> list = BitmapUtil.cutBitmapByHeight(bitmap, ZLIB_BITMAP_DOT_MAX / width);
                // Results are stored by segment index, so the send order below matches the
                // top-to-bottom order even though the compression tasks may finish in any order.
                final byte[][] compressed = new byte[list.size()][];
                // The latch counts one per segment. countDown runs in finally, so await returns
                // even when a task throws.
                final CountDownLatch latch = new CountDownLatch(list.size());
                for (int index = 0; index < list.size(); index++) {
                    Bitmap b = list.get(index);
                    final int segment = index;
                    ThreadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                compressed[segment] = ZLibUtils.zLib(BitmapUtil.getDotMatrixOfBitmapForPrint(b, false));
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                latch.countDown();
                            }
                        }
                    });
                }
                try {
                    latch.await();
                    //indexY:最新的小票纵坐标
                    int indexY = y;
                    //current:当前处理的分段序号
                    int current = 0;

                    int size = list.size();
                    while (current < size) {
                        Bitmap b = list.get(current);
                        byte[] data = compressed[current];
                        if (data != null) {
                            // Unlike the uncompressed form, the compressed BITMAP command carries
                            // one more field: the byte length of the zlib data that follows.
                            addData("BITMAP " + x + "," + indexY + "," + width / 8 + "," + b.getHeight() + "," + mode.getValue() + "," + data.length + ",");
                            addData(data);
                            addData(CRLF);
                            //传送完后计算下下个小票的Y坐标
                            indexY = indexY + b.getHeight();
                        }
                        current = current + 1;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

            }
        }
    }


    /**
     * 设置打印密度
     *
     * @param darkness darkness
     */
    public synchronized void addSetBlackColorDensity(int darkness) {
        // Darkness is clamped to 1..100. For example, 150 becomes 100, and 0 or -5 becomes 1.
        darkness = (darkness > 100) ? 100 : darkness;
        addData("BDARK " + (darkness > 1 ? darkness : 1) + "\r\n");
    }

    /**
     * 设置打印密度
     *
     * @param darkness darkness
     */
    public synchronized void addSetRedColorDensity(int darkness) {
        darkness = (darkness > 100) ? 100 : darkness;
        // Uses the same 1..100 clamp as the black density.
        addData("RDARK " + (darkness > 1 ? darkness : 1) + "\r\n");
    }

    /**
     * 设置当前打印画笔
     * @param color {@link #PRINT_COLOR_BLACK} or {@link #PRINT_COLOR_RED}
     */
    public synchronized void addSetPrintColor(int color) {
        addSetPrintColor(color, false, 1);
    }

    /**
     * 设置当前打印画笔
     * @param color          {@link #PRINT_COLOR_BLACK} or {@link #PRINT_COLOR_RED}
     * @param setColor       是否使用{@code SETCOLOR} 命令，否则使用{@code SETLAYER}命令
     * @param colorNumberMax {@code SETCOLOR}命令的参数
     */
    public synchronized void addSetPrintColor(int color, boolean setColor, int colorNumberMax) {
        if (setColor) {
            // PRINT_COLOR_RED selects RED, and any other value selects BLACK.
            addData("SETCOLOR " + (color == PRINT_COLOR_RED ? "RED" : "BLACK") + " " + colorNumberMax + "\r\n");
        } else {
            // PRINT_COLOR_RED maps to layer 0, and any other value maps to layer 1.
            addData("SETLAYER " + (color == PRINT_COLOR_RED ? 0 : 1) + "\r\n");
        }
    }

    /**
     * 开启双色打印模式命令
     *
     * @param enable 是否使能开启
     */
    public synchronized void addEnableDoubleColorMode(boolean enable) {
        addData(HexUtil.bytes(("1f 1b 1f a6 11 12 13 14 15 16 ") + (enable ? "11" : "55")));
    }

    /**
     * 打印文本
     *
     * @param x        x
     * @param y        y
     * @param font     {@link Tspl#FONT_10} ..
     * @param rotation {@link Tspl#ROTATION_0} ..
     * @param xScale   x scale 1---10
     * @param yScale   y scale 1---10
     * @param text     text
     */
    public synchronized void addText(int x, int y, String font, int rotation, int xScale, int yScale, String text) {
        addData("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xScale + "," + yScale + ",\"" + text + "\"" + "\r\n");
    }

    /**
     * 一维条形码打印
     *
     * @param x               x
     * @param y               y
     * @param type            条形码格式
     * @param height          条形码高度
     * @param isReadableLabel 该格式是否含有可读人眼数据
     * @param rotation        角度旋转
     * @param text            数据
     */
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean isReadableLabel, int rotation, String text) {
        // The narrow and wide bar widths are always 2. Use the overload below to choose them.
        addData("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + (isReadableLabel ? 1 : 0) + "," + rotation + "," + 2 + "," + 2 + ",\"" + text
                + "\"" + "\r\n");
    }
    public synchronized void add1DBarcode(int x, int y, String type, int height, boolean isReadableLabel, int rotation,int narrow,int wide, String text) {
        addData("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + (isReadableLabel ? 1 : 0) + "," + rotation + "," + narrow + "," + wide + ",\"" + text
                + "\"" + "\r\n");
    }
    /**
     * 打印二维码
     *
     * @param x          x
     * @param y          y
     * @param errorLevel erroe level
     * @param cellWidth  cell width
     * @param rotation   rotation
     * @param text       text
     */
    public synchronized void addQRCode(int x, int y, String errorLevel, int cellWidth, int rotation, String text) {

        // The QRCODE mode field is always "A".
        addData("QRCODE " + x + "," + y + "," + errorLevel + "," + cellWidth + "," + "A" + "," + rotation + "," + "\"" + text + "\"" + "\r\n");
    }

    /**
     * 绘制线条
     *
     * @param x      x
     * @param y      y
     * @param width  width
     * @param height height
     */
    public synchronized void addBar(int x, int y, int width, int height) {
        addData("BAR " + x + "," + y + "," + width + "," + height + "\r\n");
    }

    /**
     * 绘制矩形
     *
     * @param xStart    x
     * @param yStart    y
     * @param xEnd      x+width
     * @param yEnd      y+height
     * @param thickness 线条厚度
     */
    public synchronized void addBox(int xStart, int yStart, int xEnd, int yEnd,
                                    int thickness) {
        addData("BOX " + xStart + "," + yStart + "," + xEnd + ","
                + yEnd + "," + thickness + "\r\n");
    }

    /**
     * 清除指定区域
     *
     * @param x      x
     * @param y      y
     * @param width  width
     * @param height height
     */
    public synchronized void addErase(int x, int y, int width, int height) {
        addData("ERASE " + x + "," + y + "," + width + "," + height + "\r\n");
    }

    /**
     * 反白指定区域
     *
     * @param x      x
     * @param y      y
     * @param width  width
     * @param height height
     */
    public synchronized void addReverse(int x, int y, int width, int height) {
        addData("REVERSE " + x + "," + y + "," + width + "," + height + "\r\n");
    }


    /**
     * use this command at the begin of label command.
     *
     * @param codePage code page
     */
    public synchronized void addCodePage(String codePage) {
        addData("CODEPAGE " + codePage + "\r\n");
    }

    public synchronized void addLoadBmpFile(int x, int y, String fileName) {
        addData(String.format("PUTBMP %d,%d,\"%s\"\r\n", x, y, fileName));
    }

    public synchronized void addLoadPcxFile(int x, int y, String fileName) {
        addData(String.format("PUTPCX %d,%d,\"%s\"\r\n", x, y, fileName));
    }

    /**
     * The value is written as a number into the BITMAP command. OVERWRITE_COMPRESS takes the
     * segmented zlib path in addBitmap.
     */
    public enum BITMAP_MODE {
        OVERWRITE(0), OR(1), XOR(2), OVERWRITE_COMPRESS(3);

        private final int value;

        private BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The string value is written as is after "SET RESPONSE ".
     */
    public enum RESPONSE_MODE {
        ON("ON"), OFF("OFF"), BATCH("BATCH");

        private final String value;

        RESPONSE_MODE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
