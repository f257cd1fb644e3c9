/*
 * Wraps a print job in start and end frames that carry a 20-bit serial number, sends them through
 * a Printer, and turns the printer's 8-byte reply into a PrintStatus for the caller. Serial
 * numbers come from a class-wide counter that all instances share and that changes under the class
 * lock. It wraps from the maximum back to 1. print takes the next number before building the
 * frames, and the reply is checked against that same number. A mismatch yields a lost-order status
 * rather than null. The listener receives null when the printer is absent or disconnected, no
 * reply arrives, the reply is malformed, or a runtime error occurs.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.model.PrintStatus;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.KLog;

import java.io.IOException;

/**
 * 一票一控控制管理器
 * 流水号循环范围：1~0x0FFFFF(1048575)
 */
public class OneTicketOneControl {

    /**
     * currentOrderNumber is static, so all instances share one sequence, guarded by the class.
     */
    private static final String TAG = "OneTicketOneControl";

    // 流水号最大值
    private static final int MAX_ORDER_NUMBER = 0x0FFFFF; // 1048575

    // 当前已使用的流水号
    private static int currentOrderNumber = 0;

    // 构造函数
    public OneTicketOneControl(Printer printer) {
        // A null printer is accepted; print then reports null to the listener instead of throwing.
        this.printer = printer;
    }

    /**
     * 获取下一个流水号
     * 如果超过最大值，则从1开始重新循环
     *
     * @return 流水号 (1-1048575)
     */
    public static synchronized int getNextOrderNumber() {
        // Starting from 0 the first call returns 1, and after 1048575 the next returns 1, so 0 is
        // never handed out.
        currentOrderNumber++;

        // 超过最大值后重新从1开始
        if (currentOrderNumber > MAX_ORDER_NUMBER) {
            currentOrderNumber = 1;
        }

        return currentOrderNumber;
    }

    /**
     * 重置流水号
     * 用于需要重新开始计数的场景
     */
    public static synchronized void resetOrderNumber() {
        // The next getNextOrderNumber call then returns 1.
        currentOrderNumber = 0;
    }

    /**
     * 设置流水号
     * 超出范围时只记录警告，不做修改
     *
     * @param orderNumber 要设置的流水号
     */
    public static synchronized void setOrderNumber(int orderNumber) {
        // This sets the last used number, so the next call returns orderNumber + 1, or 1 at the
        // maximum; 0 is accepted although it is never handed out.
        if (orderNumber >= 0 && orderNumber <= MAX_ORDER_NUMBER) {
            currentOrderNumber = orderNumber;
        } else {
            KLog.w(TAG, "订单号超出范围: " + orderNumber);
        }
    }

    private Printer printer;

    /**
     * A reply is 3 header bytes, 4 serial bytes and 1 status byte.
     */
    private static final int STATUS_RESPONSE_LENGTH = 8;

    /**
     * 生成一票一控的结束标记
     * 格式: 0x1D 0x0B 0x01 [订单号bit 0-4] [订单号bit 5-9] [订单号bit 10-14] [订单号bit 15-19] 0x02
     */
    private byte[] generateOrderEndCommand(int orderNumber) {
        // Each of bytes 3 to 6 holds 5 bits, so the whole range 0 to 1048575 fits and every serial
        // byte stays below 0x20. For example, 1000 encodes as 8, 31, 0, 0.
        byte[] endCommand = new byte[8];
        endCommand[0] = 0x1D; // GS
        endCommand[1] = 0x0B; // 一票一控指令
        endCommand[2] = 0x01;

        // 订单号 bit 0-4
        endCommand[3] = (byte) (orderNumber & 0x1F);

        // 订单号 bit 5-9
        endCommand[4] = (byte) ((orderNumber >> 5) & 0x1F);

        // 订单号 bit 10-14
        endCommand[5] = (byte) ((orderNumber >> 10) & 0x1F);

        // 订单号 bit 15-19
        endCommand[6] = (byte) ((orderNumber >> 15) & 0x1F);

        endCommand[7] = 0x02; // 主机下发结束

        return endCommand;
    }

    /**
     * 生成一票一控的开始标记
     * 格式: 0x1D 0x0B 0x01 [订单号bit 0-4] [订单号bit 5-9] [订单号bit 10-14] [订单号bit 15-19] 0x01
     */
    private byte[] generateOrderStartCommand(int orderNumber) {
        byte[] startCommand = new byte[8];
        startCommand[0] = 0x1D;           // GS
        startCommand[1] = 0x0B;           // 一票一控指令
        startCommand[2] = 0x01;
        // 订单号 bit 0-4
        startCommand[3] = (byte) (orderNumber & 0x1F);
        // 订单号 bit 5-9
        startCommand[4] = (byte) ((orderNumber >> 5) & 0x1F);
        // 订单号 bit 10-14
        startCommand[5] = (byte) ((orderNumber >> 10) & 0x1F);
        // 订单号 bit 15-19
        startCommand[6] = (byte) ((orderNumber >> 15) & 0x1F);
        // Only this final byte tells a start frame (0x01) from an end frame (0x02); the other
        // seven bytes match for the same serial.
        startCommand[7] = 0x01;           // 主机下发开始

        return startCommand;
    }

    /**
     * 一票一控打印方法 - 一次性发送所有数据
     * <p>
     * 一次发送：完整数据（开始标记 + 实际打印数据 + 结束标记）
     * <p>
     * 流程：
     * 1. 发送完整的一票一控数据（开始标记 + 打印数据 + 结束标记）
     * 2. 等待打印机响应，包含相同流水号
     * 3. 解析打印机状态并回调
     *
     * @param data     要打印的数据
     * @param timeout  等待响应的超时时间，单位毫秒
     * @param listener 打印结果回调（包含打印机状态），失败或超时时返回null
     * @throws IOException 打印失败时抛出异常
     */
    public void print(final byte[] data, long timeout, final PrinterResponse<PrintStatus> listener) throws IOException {
        // Returns before taking a serial number, so a disconnected printer does not advance the
        // shared counter.
        if (printer == null || !printer.isConnected()) {
            KLog.e(TAG, "打印机未连接");
            if (listener != null) {
                listener.onPrinterResponse(null);
            }
            return;
        }

        // 1. 获取预期流水号
        final int orderNumber = getNextOrderNumber();

        // orderNumber is taken once above and captured by the callback, so the reply is checked
        // against this job's serial even if other jobs advance the counter meanwhile.
        KLog.i(TAG, "开始一票一控打印，订单号: " + orderNumber);

        try {

            // 2. 生成开始标记
            byte[] startCommand = generateOrderStartCommand(orderNumber);
            KLog.d(TAG, "开始标记: " + bytesToHex(startCommand));

            // 3. 生成结束标记
            byte[] endCommand = generateOrderEndCommand(orderNumber);
            KLog.d(TAG, "结束标记: " + bytesToHex(endCommand));

            // 4. 一次性组装完整的数据（开始标记 + 打印数据 + 结束标记）
            int totalLength = startCommand.length + data.length + endCommand.length;
            // data must be non-null. The frame is 8 start bytes, then data, then 8 end bytes; 100
            // bytes of data give 116 in total.
            byte[] completeData = new byte[totalLength];

            // 复制开始标记
            System.arraycopy(startCommand, 0, completeData, 0, startCommand.length);

            // 复制实际打印数据
            System.arraycopy(data, 0, completeData, startCommand.length, data.length);

            // 复制结束标记
            System.arraycopy(endCommand, 0, completeData, startCommand.length + data.length, endCommand.length);

            KLog.i(TAG, "一次性发送完整数据: 开始标记(" + startCommand.length + "字节) + 打印数据(" +
                    data.length + "字节) + 结束标记(" + endCommand.length + "字节) = 总计" +
                    totalLength + "字节");

            // 5. 发送完整数据并在超时时间内等待响应
            KLog.d(TAG, "开始等待打印机响应，超时时间: " + timeout + "ms");

            // The long timeout is cast to int milliseconds for Printer. The callback below
            // forwards either null or the parsed status to the listener.
            printer.print(completeData, (int) timeout, new PrinterResponse<byte[]>() {
                @Override
                public void onPrinterResponse(byte[] responseData) {
                    KLog.i(TAG, "========== 收到打印机回调 ==========");
                    KLog.d(TAG, "responseData == null? " + (responseData == null));
                    if (responseData != null) {
                        KLog.d(TAG, "responseData.length = " + responseData.length);
                    }

                    if (responseData == null) {
                        // 等待超时或无数据，返回null
                        KLog.w(TAG, "等待状态响应超时或无数据，订单号: " + orderNumber);

                        if (listener != null) {
                            listener.onPrinterResponse(null);
                        }
                    } else {
                        KLog.i(TAG, "收到响应数据，长度: " + responseData.length + " 字节");
                        KLog.d(TAG, "响应数据内容: " + bytesToHex(responseData));

                        // 6. 解析状态响应
                        PrintStatus status = parseStatusResponse(responseData, orderNumber);

                        // status is null here only when the reply was shorter than 8 bytes or its
                        // header did not match.
                        if (status != null) {
                            KLog.i(TAG, "解析状态成功: " + status.getMessage());
                        } else {
                            KLog.w(TAG, "解析状态失败");
                        }

                        if (listener != null) {
                            listener.onPrinterResponse(status);
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here: the listener gets null before the exception
            // is rethrown. An IOException from Printer passes through without notifying the
            // listener.
            KLog.e(TAG, "一票一控打印失败: " + e.getMessage());
            if (listener != null) {
                listener.onPrinterResponse(null);
            }
            throw e;
        }
    }

    /**
     * 一票一控打印方法（简化版，超时时间5000ms）
     * 打印失败会抛出IOException异常
     *
     * @param data 要打印的数据
     * @throws IOException 打印失败时抛出异常
     */
    public void print(final byte[] data, final PrinterResponse<PrintStatus> listener) throws IOException {
        // Uses a fixed 5000 ms reply timeout.
        print(data, 5000, listener);
    }

    /**
     * 解析状态响应数据
     * 响应格式：0x1D 0x0B 0x03 [订单号4个字节，每字节5Bit] [1字节状态值]
     */
    private PrintStatus parseStatusResponse(byte[] data, int expectOrderNumber) {
        // Replies longer than 8 bytes are accepted; anything after index 7 is ignored.
        if (data == null || data.length < STATUS_RESPONSE_LENGTH) {
            KLog.w(TAG, "响应数据长度不足: " + (data != null ? data.length : 0));
            return null;
        }

        // 验证响应头
        if (data[0] != 0x1D || data[1] != 0x0B || data[2] != 0x03) {
            KLog.w(TAG, "响应格式不正确: " + bytesToHex(data));
            return null;
        }

        // 解析订单号（4个字节，从低位到高位）
        int receivedOrderNumber = (data[3] & 0x1F)           // bit 0-4
                | ((data[4] & 0x1F) << 5)        // bit 5-9
                | ((data[5] & 0x1F) << 10)       // bit 10-14
                | ((data[6] & 0x1F) << 15);      // bit 15-19

        // The serial above is rebuilt by masking each byte to 5 bits before shifting, mirroring
        // the frame encoding. Bytes 8, 31, 0, 0 give 8 + 31 × 32 = 1000.
        KLog.d(TAG, "解析订单号: 期望=" + expectOrderNumber + ", 实际=" + receivedOrderNumber);

        // 校验订单号
        if (receivedOrderNumber != expectOrderNumber) {
            // A well-formed reply with a different serial is reported as a lost order for the
            // expected serial, not as null.
            KLog.w(TAG, "订单号不匹配，判定为丢单");
            return new PrintStatus(PrintStatus.CODE_LOST_ORDER, expectOrderNumber);
        }

        // 解析状态码
        byte statusCode = data[7];
        // The signed status byte is masked only for logging; PrintStatus receives the raw byte.
        KLog.d(TAG, "状态码: 0x" + Integer.toHexString(statusCode & 0xFF));

        return new PrintStatus(statusCode, expectOrderNumber);
    }

    /**
     * 检查流水号是否有效
     *
     * @param orderNumber 流水号
     * @return 是否在有效范围内
     */
    public static boolean isValidOrderNumber(int orderNumber) {
        // The range includes 0, which getNextOrderNumber never returns. It is the same range that
        // setOrderNumber accepts.
        return orderNumber >= 0 && orderNumber <= MAX_ORDER_NUMBER;
    }

    /**
     * 获取最大流水号
     *
     * @return 最大流水号 (1048575 = 0x0FFFFF)
     */
    public static int getMaxOrderNumber() {
        return MAX_ORDER_NUMBER;
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    private String bytesToHex(byte[] bytes) {
        // Used only to build log messages.
        return HexUtil.hex(bytes);
    }
}
