package com.prideza.sdk2;

import android.content.Context;
import android.serialport.SerialPort;

import com.prideza.sdk2.util.KLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serial port printer connection over android.serialport.SerialPort.
 */
public class SerialPortPrinterConnection extends BaseConnection {
    private static final String TAG = "SerialPortConnection";

    private final String path;
    private final int baudRate;
    private volatile SerialPort serialPort;

    public SerialPortPrinterConnection(Context context, String path, int baudRate, ConnectionListenerInternal listener) {
        super(context, listener);
        this.connectType = ConnectType.SERIAL_PORT;
        this.path = path;
        this.baudRate = baudRate;
    }

    /**
     * Opens the port at once; a missing or unreadable device fails the connect.
     */
    @Override
    public void connect() {
        super.connect();
        try {
            serialPort = new SerialPort(new File(path), baudRate);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (Exception e) {
            KLog.e(TAG, e);
            closeSocket();
            onConnectFailed();
            return;
        }
        onConnected();
    }

    /**
     * A serial port has no end of stream: when nothing is there to read, this waits a little and
     * reports 0 bytes instead of a lost link.
     */
    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        InputStream in = inputStream;
        if (in == null) {
            throw new IOException("not connected");
        }
        int size = in.read(buffer, offset, count);
        if (size > 0) {
            return size;
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return 0;
    }

    @Override
    public void closeSocket() {
        super.closeSocket();
        SerialPort port = serialPort;
        serialPort = null;
        if (port != null) {
            port.tryClose();
        }
    }
}
