package com.prideza.sdk2.model;

/**
 * The printer's answer to one tracked order: its status code and the order number.
 * Code 0 is printed, 34 lost order (the reply named another order); other codes are the
 * printer's status byte for a failed print.
 */
public class PrintStatus {
    public static final byte CODE_OK = 0;
    public static final byte CODE_LOST_ORDER = 34;

    private final byte code;
    private final int orderNumber;

    public PrintStatus(byte code, int orderNumber) {
        this.code = code;
        this.orderNumber = orderNumber;
    }

    public byte getCode() {
        return code;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getMessage() {
        switch (code) {
            case CODE_OK:
                return "订单" + orderNumber + "打印完成";
            case CODE_LOST_ORDER:
                return "订单" + orderNumber + "丢单";
            default:
                return "订单" + orderNumber + "打印异常，状态码0x" + Integer.toHexString(code & 0xFF);
        }
    }

    @Override
    public String toString() {
        return "PrintStatus{code=" + (code & 0xFF) + ", orderNumber=" + orderNumber + "}";
    }
}
