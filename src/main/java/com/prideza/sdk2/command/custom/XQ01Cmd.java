/*
 * Builds command bytes for a printer and parses the bytes it sends back. Query and set methods
 * only append bytes through the addData methods inherited from Tspl, and the analyzeResp methods
 * decode whatever reply bytes the caller passes in. Some commands are text keywords wrapped in CR
 * LF. Others are binary frames made of getOrderHead's head, a payload, and a 4-byte checksum that
 * flash_crc32_ret computes over getCrcData's output. The hard-coded hex literals follow the same
 * frame layout, and parseRespCmd and recognizePrinter check replies against that framing.
 */
package com.prideza.sdk2.command.custom;

import android.graphics.Bitmap;
import android.util.Log;

import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.custom.bean.xq01.DeviceInfo;
import com.prideza.sdk2.command.custom.bean.xq01.PrintState;
import com.prideza.sdk2.command.custom.bean.xq01.RespKeyAction;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.KLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Nothing here sends or reads data, so each analyzeResp method works on bytes the caller received
 * after sending the matching query.
 */
public class XQ01Cmd extends Tspl {

    public final String TAG = "XQ01Cmd";


    /**
     * Returned by analyzeRespTimeFormat and accepted by setTimeFormat; YMD is also the branch
     * setTimeFormat takes through default.
     */
    public enum DateFormat {
        /**
         * 年月日时分
         */
        YMDHm,
        /**
         * 年月日时
         */
        YMDH,
        /**
         * 年月日
         */
        YMD,
        /**
         * 年月
         */
        YM,
        /**
         * 年
         */
        Y
    }

    /**
     * Picks which frames setTimeFormat appends; queryTimeFormat treats every value other than
     * print as the screen query.
     */
    public enum SetType {
        /**
         * 屏幕
         */
        screen,
        /**
         * 打印
         */
        print,
        /**
         * 屏幕和打印
         */
        both
    }

    /**
     * One parsed line of a print-memory reply, holding its number and a Date built from epoch
     * milliseconds by analyzeRespPrintMemory; it has no setters.
     */
    public static class PrintRecord {
        /**
         * 打印记录的编号
         */
        private int index;
        /**
         * 打印记录的时间
         */
        private Date time;

        /**
         * 构造PrintRecord对象
         *
         * @param index index
         * @param time  time
         */
        public PrintRecord(int index, Date time) {
            this.index = index;
            this.time = time;
        }

        /**
         * 获取打印记录的编号
         *
         * @return 打印记录的编号
         */
        public int getIndex() {
            return index;
        }

        /**
         * 获取打印记录的时间
         *
         * @return 打印记录的时间
         */
        public Date getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "PrintRecord{" +
                    "index=" + index +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * 查询设备信息指令
     */
    public void queryDeviceInfo() {
        // Text command: a keyword between CR LF pairs, encoded as UTF-8.
        String TONY_INFO = "\r\nVERSION\r\n";
        addData(TONY_INFO.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 深度解析查询设备信息指令返回结果的方法
     */
    public DeviceInfo analyzeRespDeviceInfo(byte[] rdata) {
        // All parsing happens in the DeviceInfo constructor; no null or length check is made here.
        return new DeviceInfo(rdata);
    }

    /**
     * 查询对应Btn的动作情况
     *
     * @param btnID btn ID
     */
    public void queryKeyAction(int btnID) {
        String CMD_QUERY_BNTKEY = "KEYWHAT";
        // For example, btnID 3 gives "\r\nKEYWHAT 3\r\n"; the empty string adds nothing.
        String TONY_BTN = "\r\n" + CMD_QUERY_BNTKEY + " " + btnID + "" + "\r\n";
        addData(TONY_BTN);
    }

    /**
     * 解析查询按键动作返回结果的方法
     *
     * @param rdata 返回结果的字节数据
     * @return 按键动作
     */
    public RespKeyAction analyzeRespKeyAction(byte[] rdata) {
        return new RespKeyAction(rdata);
    }

    /**
     * 打印时间格式命令
     */
    private final String CMD_PRINT_DATE_Y_M_D_HH_MM = "1F 55 01 00 06 13 00";
    /**
     * These frames share getOrderHead's layout: length 00 06 is one payload byte plus 5, followed
     * by a command byte and the format code. setTimeFormat appends four fixed bytes in the slot
     * where built frames carry their checksum.
     */
    private final String CMD_PRINT_DATE_Y_M_D_HH = "1F 55 01 00 06 13 04";
    private final String CMD_PRINT_DATE_Y_M_D = "1F 55 01 00 06 13 01";
    private final String CMD_PRINT_DATE_Y_M = "1F 55 01 00 06 13 02";
    private final String CMD_PRINT_DATE_Y = "1F 55 01 00 06 13 03";

    /**
     * 屏幕时间格式命令
     */
    private final String TONY_SCREEN_CMD = "1F 55 01 00 06 12 ";
    /**
     * Screen frames differ from print frames only in the command byte (12 instead of 13); YMDHm
     * has no constant, so setTimeFormat appends its 00 code to TONY_SCREEN_CMD directly.
     */
    private final String CMD_SCREEN_DATE_Y_M_D_HH = TONY_SCREEN_CMD + "04";
    private final String CMD_SCREEN_DATE_Y_M_D = TONY_SCREEN_CMD + "01";
    private final String CMD_SCREEN_DATE_Y_M = TONY_SCREEN_CMD + "02";
    private final String CMD_SCREEN_DATE_Y = TONY_SCREEN_CMD + "03";

    /**
     * 切换时间格式 screen:切换屏幕时间格式，print:切换打印时间格式，both:切换屏幕和打印时间格式
     *
     * @param dateFormat datetime format
     * @param setType    set type
     */
    public void setTimeFormat(DateFormat dateFormat, SetType setType) {
        // Each case supplies the format code together with its own four fixed trailing bytes; none
        // of these bytes are computed here.
        String printTimeCmd;
        String screenTimeCmd;
        // A null dateFormat or setType makes the switch throw NullPointerException.
        switch (dateFormat) {
            case YMDHm:
                printTimeCmd = CMD_PRINT_DATE_Y_M_D_HH_MM + " 12 E4 B2 5D";
                screenTimeCmd = TONY_SCREEN_CMD + "00 BF 6F 59 E9";
                break;
            case YMDH:
                printTimeCmd = CMD_PRINT_DATE_Y_M_D_HH + " 1C 3F 3A 6F";
                screenTimeCmd = CMD_SCREEN_DATE_Y_M_D_HH + " B1 B4 D1 DB";
                break;
            case YM:
                printTimeCmd = CMD_PRINT_DATE_Y_M + " 8A 36 92 E1";
                screenTimeCmd = CMD_SCREEN_DATE_Y_M + " 27 BD 79 55";
                break;
            case Y:
                printTimeCmd = CMD_PRINT_DATE_Y + " 66 55 60 C7";
                screenTimeCmd = CMD_SCREEN_DATE_Y + " CB DE 8B 73";
                break;
            default:
            case YMD:
                printTimeCmd = CMD_PRINT_DATE_Y_M_D + " FE 87 40 7B";
                screenTimeCmd = CMD_SCREEN_DATE_Y_M_D + " 53 0C AB CF";
                break;
        }
        // Each frame is wrapped in CR LF; for both, the screen frame comes first and a single CR
        // LF sits between the two frames: 0D 0A screen 0D 0A print 0D 0A.
        switch (setType) {
            case print:
                addData(HexUtil.bytes("0D 0A" + " " + printTimeCmd + " " + "0D 0A"));
                break;

            case screen:
                addData(HexUtil.bytes("0D 0A" + " " + screenTimeCmd + " " + "0D 0A"));
                break;

            case both:
                addData(HexUtil.bytes("0D 0A" + " " + screenTimeCmd + " 0D 0A" + " " + printTimeCmd + " " + "0D 0A"));
                break;
        }
    }

    /**
     * 设置时间格式命令
     *
     * @param format 时间格式的值
     */
    public void addSetTimeFormatCmd(int format) {
        // getOrderHead(1, 0x02) gives 0D 0A 1F 55 01 00 06 02, then comes the format byte, then
        // the checksum over 01 00 06 02 and that byte. The cast keeps only the low 8 bits, so
        // 0x103 is sent as 03.
        byte CMD_SET_TIME_FORMAT = 0x02;
        byte formatByte = (byte) format;
        byte[] headBytes = getOrderHead(1, CMD_SET_TIME_FORMAT);
        byte[] crcBytes = flash_crc32_ret(getCrcData(CMD_SET_TIME_FORMAT, new byte[]{formatByte}));
        addData(headBytes);
        addData(formatByte);
        addData(crcBytes);
    }

    /**
     * 查询时间格式
     *
     * @param setType set type
     */
    public void queryTimeFormat(SetType setType) {
        String TONY_SCREEN_QUERY_TIME = "\r\nGET_OLED_TIME_STATE" + "\r\n";
        String TONY_PRINT_QUERY_TIME = "\r\nGET_PRINTTIME_STATE" + "\r\n";
        // Any setType other than print, including both, sends the screen query.
        addData(setType == SetType.print ? TONY_PRINT_QUERY_TIME : TONY_SCREEN_QUERY_TIME);
    }

    /**
     * 解析查询时间格式结果的方法
     */
    public DateFormat analyzeRespTimeFormat(byte[] rdata) {
        // Both a null input and a reply containing none of the keywords give null; new String
        // decodes with the platform default charset.
        if (rdata == null) return null;
        String formatStr = new String(rdata);
        // Checks run in this order and the first match wins, so a reply containing both DAY and
        // HOUR maps to YMD. HOUR is reached only when MINUTE, DAY, MON and YEAR are all absent.
        if (formatStr.contains("MINUTE")) {
            return DateFormat.YMDHm;
        } else if (formatStr.contains("DAY")) {
            return DateFormat.YMD;
        } else if (formatStr.contains("MON")) {
            return DateFormat.YM;
        } else if (formatStr.contains("YEAR")) {
            return DateFormat.Y;
        } else if (formatStr.contains("HOUR")) {
            return DateFormat.YMDH;
        } else {
            return null;
        }
    }

    /**
     * 查询时间隔符命令
     */
    public void queryTimeSeparator() {
        String TONY_QUERY_TIME_SEPAROR = "\r\nTIMESEPAROR\r\n";
        addData(TONY_QUERY_TIME_SEPAROR.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解析查询时间隔符结果的方法
     */
    public String analyzeRespTimeSeparator(byte[] rdata) {
        String confStr = new String(rdata);
        // Returns the text between the first colon and the first CR LF, e.g. "X:/\r\n" gives "/".
        // With no colon the start is 0. With no CR LF, or a CR LF before the colon, substring
        // throws StringIndexOutOfBoundsException.
        return confStr.substring(confStr.indexOf(":") + 1, confStr.indexOf("\r\n"));
    }

    /**
     * 点阵位图打印指令
     *
     * @param headerCMD header CMD
     * @param bitmap    bitmap
     */
    private void addBitmapData(byte headerCMD, Bitmap bitmap) {
        // Callers check the bitmap size first. The head length counts only the dot-matrix bytes,
        // and the same command byte goes into both the head and the checksum input.
        byte[] bitmapBytes = BitmapUtil.getDotMatrixOfBitmapForPrint(bitmap, false, true);
        byte[] headBytes = getOrderHead(bitmapBytes.length, headerCMD);
        byte[] crcBytes = flash_crc32_ret(getCrcData(headerCMD, bitmapBytes));

        // Head, payload and checksum must be appended in this order to form one frame.
        addData(headBytes);
        addData(bitmapBytes);
        addData(crcBytes);
    }

    /**
     * 下载签名或备注命令
     *
     * @param bitmap bitmap
     */
    public void addSignOrRemarkCmd(Bitmap bitmap) {
        byte CMD_SIGN = 0x01;
        // The bitmap must be non-null here because it is read without a check. A wrong size is
        // only logged with a fresh exception for its stack trace; nothing is queued and the caller
        // gets no signal.
        if (bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }
        addBitmapData(CMD_SIGN, bitmap);
    }

    /**
     * 下载有效期命令
     *
     * @param bitmap bitmap
     */
    public void addDeadlineCmd(Bitmap bitmap) {
        byte CMD_DEADLINE = 0x0B;
        // A null or recycled bitmap, or any size other than 120 by 40, is logged and skipped,
        // leaving the buffer unchanged.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != 120 || bitmap.getHeight() != 40) {
            Log.e(TAG, "Printer firmware does not support images other than 120 * 40", new IllegalStateException());
            return;
        }
        addBitmapData(CMD_DEADLINE, bitmap);
    }

    /**
     * 下载生产时间startTime
     *
     * @param bitmap bitmap
     */
    public void addStartTimeCmd(Bitmap bitmap) {
        final byte CMD_START_TIME = 0x0C;
        // Same check as addDeadlineCmd, but 208 by 24 is the only accepted size.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }
        addBitmapData(CMD_START_TIME, bitmap);
    }

    /**
     * 下载失效时间endTime命令
     *
     * @param bitmap bitmap
     */
    public void addEndTimeCmd(Bitmap bitmap) {
        byte CMD_END_TIME = 0x0D;
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != 208 || bitmap.getHeight() != 24) {
            Log.e(TAG, "Printer firmware does not support images other than 208 * 24", new IllegalStateException());
            return;
        }

        addBitmapData(CMD_END_TIME, bitmap);
    }

    /**
     * 恢复下载的有效期默认的logo
     */
    public void restoreDefaultDeadline() {
        // Fixed frame with no payload: length 00 05 is 0 plus 5, followed by command byte 0E and
        // four fixed trailing bytes, with CR LF at both ends.
        String TONY_CUSTOM_DEFAULT = "0D 0A";
        String TONY_CMD_CUSTOM_DEADLINE_DOWNLOAD = "1F 55 01 00 05 0E";
        String s = TONY_CUSTOM_DEFAULT + " " + TONY_CMD_CUSTOM_DEADLINE_DOWNLOAD + " " + "B2 21 24 DB" + " " + TONY_CUSTOM_DEFAULT;
        addData(HexUtil.bytes(s));
    }

    /**
     * 恢复下载的startTime默认的logo
     */
    public void restoreDefaultStartTime() {
        String tonyCustomDefault = "0D 0A";
        // Same layout as restoreDefaultDeadline, with command byte 0F.
        String tonyCustomDlXsyxq = "1F 55 01 00 05 0F";
        String cmdStr = tonyCustomDefault + " "
                + tonyCustomDlXsyxq + " "
                + "5E 42 D6 FD" + " " + tonyCustomDefault;
        addData(HexUtil.bytes(cmdStr));
    }

    /**
     * 恢复下载的endTime的默认logo
     */
    public void restoreDefaultEndTime() {
        String TONY_CUSTOM_DEFAULT = "0D 0A";
        // Same layout again, with command byte 10.
        String TONY_CMD_CUSTOM_DL_EXP_DATE = "1F 55 01 00 05 10";
        String s = TONY_CUSTOM_DEFAULT + " " + TONY_CMD_CUSTOM_DL_EXP_DATE
                + " " + "30 29 D0 1A" + " " + TONY_CUSTOM_DEFAULT;
        addData(HexUtil.bytes(s));
    }

    /**
     * 恢复默认项目，下载空白的签名或备注位图
     */
    public void restoreDefaultMode() {
        // A newly created bitmap has all pixels zero, so this sends a blank 208 by 24 image that
        // passes addSignOrRemarkCmd's size check.
        Bitmap bm = Bitmap.createBitmap(208, 24, Bitmap.Config.ARGB_8888);
        addSignOrRemarkCmd(bm);
    }

    /**
     * 删除所有打印记录
     */
    public void deletePrintMemory() {
        // One fixed frame with no payload (length 00 05) and command byte 14.
        String TONY_CMD_PRINT_MEMORY_DELETE = "0D 0A 1F 55 01 00 05 14 3E F2 58 28 0D 0A";
        byte[] bytes = HexUtil.bytes(TONY_CMD_PRINT_MEMORY_DELETE);
        addData(bytes);
    }

    /**
     * 开启或关闭打印记录
     *
     * @param enable true开启，false关闭
     */
    public void switchPrintMemory(boolean enable) {
        String TONY_CMD_PRINT_MEMORY_ON = "1F 55 01 00 06 15 00 16 A9 9D E0";
        String TONY_CMD_PRINT_MEMORY_OFF = "1F 55 01 00 06 15 01 FA CA 6F C6";
        // Each frame carries one payload byte, 00 for on and 01 for off, plus its own fixed
        // trailing bytes.
        String cmd = "0D 0A" + " " + (enable ? TONY_CMD_PRINT_MEMORY_ON : TONY_CMD_PRINT_MEMORY_OFF) + " " + "0D 0A";

        addData(HexUtil.bytes(cmd));
    }

    /**
     * 查询某一打印记录,参数为打印记录的编号,如果超出范围则查询所有打印记录
     */
    public void queryPrintMemory(int index) {
        String TONY_PRINT_MEMORY_NUM = "\r\nPRINT_MEMORY_NUM";
        String TONY_PRINT_MEMORY_NUM_ALL = "\r\nPRINT_MEMORY_NUM ALL" + "\r\n";
        // Numbers 1 to 700 are sent zero-padded to three digits, e.g. 7 becomes
        // "\r\nPRINT_MEMORY_NUM 007\r\n"; 0, negatives and values above 700 request ALL.
        String cmd = (index > 0 && index <= 700) ? TONY_PRINT_MEMORY_NUM + " " + String.format("%03d", index) + "\r\n" : TONY_PRINT_MEMORY_NUM_ALL;
        addData(cmd);
    }

    /**
     * 解析查询的打印记录
     *
     * @param rdata 返回的指令
     * @return 解析出的打印记录列表，遇到SEND_END时结束
     */
    public List<PrintRecord> analyzeRespPrintMemory(byte[] rdata) {
        String s = new String(rdata);
        String hFlag = "\r\n";
        // split takes a regex, but CR LF contains no special characters, so it splits literally;
        // the empty pieces between back-to-back separators are skipped below.
        String[] line = s.split(hFlag);
        List<PrintRecord> records = new ArrayList<>();
        for (String aLine : line) {
            if (!aLine.isEmpty()) {
                // SEND_END ends parsing immediately, and any lines after it are ignored.
                if (aLine.equals("SEND_END")) {
                    return records;
                }
                try {
                    // Each line is expected to look like "index:millis other:value", so "12:1000
                    // A:B" gives index 12 and Date(1000). A line missing the space or a colon, or
                    // holding non-numeric fields, throws and is dropped after its stack trace is
                    // printed.
                    String[] segment = aLine.split(" ");
                    String[] spt = segment[0].split(":");
                    String time = segment[1].split(":")[1];
                    int index = Integer.parseInt(spt[0]);

                    long millis = Long.parseLong(spt[1]);
                    Date date = new Date(millis);
                    records.add(new PrintRecord(index, date));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no SEND_END line appears; the records parsed so far are still returned.
        return records;
    }

    /**
     * 查询打印记录的开关状态
     */
    public void queryPrintMemoryState() {
        String TONY_PRINT_GET_MEMORY_STATE = "\r\nGET_MEMORY_STATE\r\n";
        addData(TONY_PRINT_GET_MEMORY_STATE);
    }

    /**
     * 解析查询打印记录的开关状态
     *
     * @param rData 返回结果的字节数据
     * @return true 如果是打开的状态
     */
    public boolean analyzeRespPrintMemoryState(byte[] rData) {
        // True if OPEN appears anywhere in the reply text.
        return new String(rData).indexOf("OPEN") > -1;
    }

    /**
     * 查询打印机状态
     */
    public void queryPrintState() {
        // Parse the reply with analyzeRespPrintState.
        addData(getPrinterStatusBytes());
    }

    /**
     * 解析打印机的状态信息
     *
     * @return 打印机状态
     */
    public PrintState analyzeRespPrintState(byte[] rData) {
        return new PrintState(rData);
    }

    /**
     * 查询设备电量
     */
    public void queryBatteryState() {
        // Raw fixed sequence with no CR LF wrapping and no computed checksum.
        addData(HexUtil.bytes("1f 1b 1f a8 10 11 12 13 14 15 77"));
    }


    /**
     * 获取校验指令的byte[]
     *
     * @param payload byte[] payload
     * @return 4字节的CRC32校验值
     */

    public byte[] flash_crc32_ret(byte[] payload) {
        // The register is reset on every call so that no result depends on an earlier one; because
        // it lives in the crc_flash field, calls on one instance must not overlap.
        crc_flash = 0xffffffffL;

        // No final XOR is applied, so an empty payload returns FF FF FF FF.
        for (byte aPayload : payload) {
            flash_crc32_step(aPayload);
        }
        byte[] retCrcData = new byte[4];
        // Output is big-endian, highest byte first; the first shift needs no mask because the cast
        // to byte drops the higher bits.
        retCrcData[0] = (byte) (crc_flash >> 24);
        retCrcData[1] = (byte) ((crc_flash >> 16) & 0xff);
        retCrcData[2] = (byte) ((crc_flash >> 8) & 0xff);
        retCrcData[3] = (byte) (crc_flash & 0xff);

        return retCrcData;
    }


    // 按半字节查表更新CRC32，先低4位后高4位
    private void flash_crc32_step(int data) {
        // Each half-step shifts right by 4 and XORs the table entry indexed by the low nibble of
        // register XOR data; the second half-step uses bits 4 to 7 of data. crc_flash stays below
        // 2^32, since it starts at 0xffffffffL and every entry fits in 32 bits, so the signed
        // shift never brings in sign bits.
        long crcBefore = crc_flash;
        crc_flash = (crcBefore >> 4) ^ blue_crc_tb1[(int) ((crcBefore ^ data) & 0xf)];

        crcBefore = crc_flash;
        crc_flash = (crcBefore >> 4) ^ blue_crc_tb1[(int) ((crcBefore ^ (data >> 4)) & 0xf)];
    }

    /**
     * Indexed 0 to 15 by a 4-bit value; changing any entry changes every checksum, including the
     * one parseRespCmd compares.
     */
    public final long[] blue_crc_tb1 = {
            0xedb88320L, 0xf00f9344L, 0xd6d6a3e8L, 0xcb61b38cL, 0x00000000L, 0x1db71064L, 0x3b6e20c8L,
            0x26d930acL, 0x76dc4190L, 0x6b6b51f4L, 0x4db26158L, 0x5005713cL, 0x9b64c2b0L, 0x86d3d2d4L,
            0xa00ae278L, 0xbdbdf21cL
    };

    /**
     * Working register for the checksum; its value only matters inside flash_crc32_ret, which
     * resets it.
     */
    public long crc_flash = 0xffffffffL;

    private byte[] getCrcData(byte cmdType, byte[] payload) {
        // len is the payload size plus 5, the same value getOrderHead writes, and the array holds
        // four head bytes plus the payload. One payload byte gives 01 00 06 cmd payload; a null
        // payload is treated as empty.
        int len = (payload != null ? payload.length : 0) + 5;
        byte[] crcData = new byte[3 + 1 + (payload != null ? payload.length : 0)];
        byte[] head = new byte[]{0x01, (byte) ((len >> 8) & 0xff), (byte) (len & 0xff), cmdType};

        int index = 0;
        for (byte b : head) {
            crcData[index++] = b;
        }
        if (payload != null) {
            for (byte b : payload) {
                crcData[index++] = b;
            }
        }
        return crcData;
    }

    private byte[] getOrderHead(int len, byte cmdType) {
        // The length is the payload size plus 5, split into high and low bytes with only the low
        // 16 bits kept. A 4-byte payload gives 00 09, and a 300-byte bitmap gives 01 31.
        len = len + 5;
        return new byte[]{
                0x0D,
                0x0A,
                0x1F, 0x55, 0x01,
                (byte) ((len >> 8) & 0xff), (byte) (len & 0xff),
                cmdType
        };
    }

    /**
     * 查询电源关闭时间命令
     */
    public void queryShutdownTime() {
        // setShutdownTime uses this prefix with one extra byte, 14, before the hour and minute.
        addData(HexUtil.bytes("1f 1b 1f 2e 11 12 13 ef"), true);
    }

    /**
     * 解析查询电源关闭时间结果的方法
     *
     * @return int[]:int[0]表示小时，int[1]表示分钟
     */
    public int[] analyzeRespShutdownTime(byte[] rData) {
        // Both entries stay -1 when rData is null or empty, lacks Time:, or has fewer than two
        // bytes after it.
        int[] times = new int[]{-1, -1};
        // 特征指令 0x54,0x69,0x6D,0x65,0x3A 表示:Time:
        byte[] headByte = {0x54, 0x69, 0x6D, 0x65, 0x3A};
        boolean isRight = false;
        int index = 0;
        int cIndex = 0;
        if (rData != null && rData.length > 0) {
            for (int i = 0; i < rData.length; i++) {
                // On a mismatch, matching restarts at the next byte without retesting the current
                // one as a possible first byte.
                if (rData[i] == headByte[cIndex]) {
                    cIndex += 1;
                    if (cIndex == headByte.length) {
                        isRight = true;
                        index = i;
                        break;
                    }
                } else {
                    cIndex = 0;
                }
            }
            if (isRight) {
                if ((index + 2) < rData.length) {
                    byte hByte;
                    byte mByte;
                    // The hour and minute are the two bytes right after the colon, read as signed
                    // bytes, so values above 127 come out negative.
                    hByte = rData[index + 1];
                    mByte = rData[index + 2];
                    // FF FF is reported as 0 h 30 min, and EE EE as 0 h 0 min, which is the pair
                    // setShutdownTime sends for never shutting down.
                    if (hByte == (byte) 0xFF && mByte == (byte) 0xFF) {
                        mByte = 30;
                        hByte = 0x00;
                    } else if (hByte == (byte) 0xEE && mByte == (byte) 0xEE) {

                        mByte = 0;
                        hByte = 0;
                    }
                    times[0] = hByte;
                    times[1] = mByte;
                }
            }
        }
        return times;
    }

    /**
     * 设置关机时间命令
     *
     * @param hour   小时
     * @param minute 分钟
     */
    public void setShutdownTime(int hour, int minute) {
        String cmdStr;
        // 0:00 is the only input that sends ee ee. Otherwise the hour must be 0 to 23 and the
        // minute 0 to 60, and with hour 0 the minute must be at least 5, so 0:03 is rejected.
        // Rejected values are logged and nothing is queued.
        if (hour == 0 && minute == 0) {
            // 0时0分表示永不关机
            cmdStr = "ee ee";
        } else {
            if (hour < 0 || hour > 23 || minute < 0 || minute > 60) {
                KLog.e("hour or minute is illegal");
                return;
            }
            if (hour == 0) {
                if (minute < 5) {
                    KLog.e("hour or minute is illegal");
                    return;
                }
            }
            // Hour and minute each become one byte, turned into hex text by HexUtil.hex and parsed
            // back together with the prefix by HexUtil.bytes.
            cmdStr = HexUtil.hex((byte) hour) + HexUtil.hex((byte) minute);
        }
        // 自动关机的指令
        String AUTO_SHUTDOWN = "1f 1b 1f 2e 11 12 13 14 ";
        addData(HexUtil.bytes(AUTO_SHUTDOWN + cmdStr), true);
    }

    /**
     * 设置永不自动关机
     */
    public void setNeverShutdown() {
        setShutdownTime(0, 0);
    }

    /**
     * Four-byte payload: key in the high nibble and type in the low nibble of the first byte,
     * state as big-endian 16 bits, then time as one byte. Key 2, type 1, state 0x0105 and time 10
     * give 21 01 05 0A; only the low 4 bits of key and type survive.
     */
    public void addSetKeyCmd(int key, int type, int state, int time) {
        final byte CMD_SET_KEY = 0x03; // 设置按键
        byte[] cmdPayload = {(byte) (((key & 0x0f) << 4) + (type & 0x0f)),
                (byte) ((state >> 8) & 0xff),
                (byte) (state & 0xff),
                (byte) (time)
        };
        // The 4 passed here must equal cmdPayload's size, because the head length and the length
        // inside the checksum input both come from it (as 9).
        byte[] headBytes = getOrderHead(4, CMD_SET_KEY);
        byte[] crcBytes = flash_crc32_ret(getCrcData(CMD_SET_KEY, cmdPayload));
        addData(headBytes);
        addData(cmdPayload);
        addData(crcBytes);
    }

    /**
     * Empty payload: the head carries length 00 05 and the checksum covers 01 00 05 07.
     */
    public void restoreKeyCmd() {
        byte CMD_RESTORE_KEY = 0x07;
        addData(getOrderHead(0, CMD_RESTORE_KEY));
        addData(flash_crc32_ret(getCrcData(CMD_RESTORE_KEY, null)));

    }

    public void confirmCalibrationTimeCmd(boolean isYes) {
        byte CMD_CONFIRM_CALIBRATE = 0x05;
        // One status byte: 01 for yes, 02 for no.
        byte sta = isYes ? (byte) 0x01 : (byte) 0x02;
        addData(getOrderHead(1, CMD_CONFIRM_CALIBRATE));
        addData(sta);
        addData(flash_crc32_ret(getCrcData(CMD_CONFIRM_CALIBRATE, new byte[]{sta})));
    }

    /**
     * Six payload bytes: the year's last two digits, month, day, 24-hour hour, minute and second,
     * read in the default time zone of Calendar.getInstance.
     */
    public void addCalibrationTimeCmd(Date date) {

        byte CMD_SET_CALIBRATE = 0x04;
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int y = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so January is sent as 1.
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int mm = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        y = y % 100;

        byte[] headBytes = getOrderHead(6, CMD_SET_CALIBRATE);
        byte[] cmdPayload = {(byte) y, (byte) m, (byte) d, (byte) h, (byte) mm, (byte) s};
        byte[] crcBytes = flash_crc32_ret(getCrcData(CMD_SET_CALIBRATE, cmdPayload));
        addData(headBytes);
        addData(cmdPayload);
        addData(crcBytes);
    }

    /**
     * 切换型号
     *
     * @param typeModel 型号对应的key
     */
    public void useModel(int typeModel) {
        // One payload byte follows command 0A; 2 and 3 each have their own code and trailing
        // bytes, and any other value, including 1, falls back to 01.
        String cmd = "0D 0A 1F 55 01 00 06 0A ";
        switch (typeModel) {
            case 0x02:
                cmd = cmd + "02 B9 CD ED AA";
                break;
            case 0x03:
                cmd = cmd + "03 55 AE 1F 8C";
                break;
            default:
                cmd = cmd + "01 CD 7C 3F 30";
                break;
        }
        addData(HexUtil.bytes(cmd + " 0D 0A"));
    }

    public byte[] getHandshakeCmd() {
        // Fixed frame with an empty payload and command 09; the reply is checked by
        // recognizePrinter.
        return HexUtil.bytes("1F 55 01 00 05 09 C8 4B 7E 73");
    }

    /**
     * Compares the reply as hex text against the fixed 13-byte frame using
     * HexUtil.compareHexStrIgnoreSpace; null or empty replies give false.
     */
    public boolean recognizePrinter(byte[] rData) {
        boolean isXQ01 = false;
        if (rData != null && rData.length > 0) {
            String xq01Code = "1F 55 03 00 08 00 00 00 09 BA 74 CC 22";
            String bytesStr = HexUtil.hex(rData);
            isXQ01 = HexUtil.compareHexStrIgnoreSpace(bytesStr, xq01Code);
        }
        return isXQ01;
    }


    /**
     * rData must be non-null and hold at least nine bytes, since indexes 5 to 8 are read without a
     * length check. On success it returns byte 8 then byte 5; any failure returns {-1, -1}.
     */
    public byte[] parseRespCmd(byte[] rData) {
        boolean isRight = true;
        // 正常返回的校验头指令
        byte[] headByte = {0x1F, 0x55, 0x03, 0x00, 0x08};
        // The loop stops after index 4, so a reply shorter than five bytes has only its present
        // bytes compared.
        for (int i = 0; i < rData.length; i++) {
            if (i < 5) {
                if (headByte[i] != rData[i]) {
                    isRight = false;
                    System.out.println("验证头指令失败");
                    break;
                }
            } else {
                break;
            }
        }
        //验证校验和
        if (isRight) {
            // The checksum input skips 1F 55 and starts at 03, just as getCrcData's input starts
            // at the 01 after 1F 55 in outgoing frames; the result is compared with the last four
            // bytes.
            byte[] crcInput = new byte[]{0x03, 0x00, 0x08, rData[5], rData[6], rData[7], rData[8]};
            byte[] expectedCrc = flash_crc32_ret(crcInput);
            int rIndex = rData.length - 4;
            for (byte crcByte : expectedCrc) {
                if (crcByte != rData[rIndex++]) {
                    isRight = false;
                    System.out.println("验证校验和失败");
                    break;
                }
            }
        }
        return isRight ? new byte[]{rData[8], rData[5]} : new byte[]{-1, -1};
    }

}
