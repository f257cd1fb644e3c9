/*
 * Manages printer connections over Bluetooth, USB device, USB accessory, Wi-Fi and serial port,
 * and sends raw bytes, bitmaps and query commands to a connected printer. The static connect
 * builds a Printer, picks a BaseConnection subclass from the device's runtime type and starts it.
 * The connection reports back through one internal listener, which moves mState, keeps the static
 * connectedPrinters list and passes events on to every registered ConnectionListener. Queries go
 * through print with a response callback, and probes that try several command sets run on
 * ThreadPool and poll with fixed sleeps. Static helpers at the end reconfigure networked printers
 * over TCP or UDP broadcast without any Printer instance.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.Esc;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.model.BluetoothPrinterDevice;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrintStatus;
import com.prideza.sdk2.model.PrinterDevice;
import com.prideza.sdk2.model.PrinterState;
import com.prideza.sdk2.model.SerialPortPrinterDevice;
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice;
import com.prideza.sdk2.model.UsbPrinterDevice;
import com.prideza.sdk2.model.WifiPrinterDevice;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;


/**
 * One Printer wraps one connection, but connect and isConnected(PrinterDevice) consult static
 * state shared by every instance, so listeners and the connected list are process-wide rather than
 * per printer.
 */
public class Printer {
    /**
     * 打印机内部连接状态(默认为初始状态)
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * 打印机内部连接状态，连接中
     */
    private static final int STATE_CONNECTING = 1;

    /**
     * 打印机内部连接状态，重连中
     */
    private static final int STATE_RE_CONNECTING = 2;

    /**
     * 打印机内部连接状态，已连接
     */
    private static final int STATE_CONNECTED = 3;

    private static final int STATE_DISCONNECTING = 4;

    private static final String TAG = "Printer";

    /**
     * Shared by all Printer instances, so each registered listener hears connect, fail and
     * disconnect events from every printer. Because it is a HashSet, adding the same listener
     * twice still gives one call per event.
     */
    private static final Set<ConnectionListener> connectionListenerList = new HashSet<>();
    /**
     * Holds a Printer from its first successful connect until its final disconnect; a reconnect in
     * between neither adds it again nor removes it. isConnected(PrinterDevice) scans it to refuse
     * a second connection to the same device.
     */
    private static final List<Printer> connectedPrinters = new ArrayList<>();
    /**
     * 是否自动重连
     */
    private boolean autoReconnect = false;

    /**
     * 自动重连次数
     */
    private int autoReconnectCount = 3;

    /**
     * Written only through setConnectState. The callbacks read it to tell a first connect from a
     * reconnect: STATE_RE_CONNECTING sends failures into the retry path and makes
     * onPrinterConnected skip its one-time setup.
     */
    private int mState = STATE_DISCONNECTED;

    private final Context context;

    private PrinterDevice printerDevice;

    private BaseConnection connection;

    /**
     * Set by setCmdSetType, recognizeCmdSet and getPrinterInstruction; apart from its getter,
     * nothing in this class reads it.
     */
    private Instruction cmdSetType = Instruction.UNKNOWN;
    private OneTicketOneControl oneTicketOneControl;


    /**
     * The single callback object handed to every connection this Printer creates, so it runs on
     * whatever thread the connection reports from. Its retry counter lives across calls and is
     * reset only when a connection succeeds.
     */
    private final ConnectionListenerInternal connectionListener = new ConnectionListenerInternal() {

        /**
         * 当前重连的次数
         */
        private int reconnectRetryCount = 0;

        @Override
        public void onPrinterConnectFail() {
            // A failure while reconnecting spends one more retry. Once the limit is reached, it
            // falls through to onPrinterDisconnect, which sees STATE_RE_CONNECTING rather than
            // STATE_CONNECTED and takes the final disconnect branch. Example with
            // autoReconnectCount 3: the drop uses retry 1, two failed attempts use retries 2 and
            // 3, and the third failure gives up.
            if (mState == STATE_RE_CONNECTING) {
                if (autoReconnect && autoReconnectCount > reconnectRetryCount && connection != null) {
                    reconnectRetryCount++;
                    connection.connect();
                } else {
                    onPrinterDisconnect();
                }
            } else {
                // Failures outside reconnecting end up here, including the guards in connect and
                // an unknown device type, and reach listeners as onPrinterConnectFail.
                setConnectState(STATE_DISCONNECTED);
                if (!connectionListenerList.isEmpty()) {
                    // Listeners are called through ThreadPool.onMainScheduler, not on the
                    // reporting thread. The set is first copied with toArray, so a listener that
                    // adds or removes listeners during the loop does not disturb the iteration.
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                connectionListener.onPrinterConnectFail(Printer.this);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onPrinterConnected() {
            // Success resets the retry budget, so each later drop gets the full autoReconnectCount
            // again.
            reconnectRetryCount = 0;


            int beforeState = mState;

            setConnectState(STATE_CONNECTED); //连接成功

            // A reconnect keeps the read listener and list entry set up on the first connect. It
            // returns before repeating them, and listeners get no second onPrinterConnected.
            if (beforeState == STATE_RE_CONNECTING) {//如果是重连上的，不在重新添加
                return;
            }

            final String printName = printerDevice.getPrinterName();
            KLog.i("connected " + printName);


            // Unsolicited bytes from the printer go to printerReadDataListener. The field is read
            // at each arrival, so setting it later still takes effect.
            connection.setReadListener(new PrinterResponse<byte[]>() {
                @Override
                public void onPrinterResponse(byte[] response) {
                    if (printerReadDataListener != null) {
                        printerReadDataListener.onReadPrinterData(Printer.this, response);
                    }
                }
            });

            connectedPrinters.add(Printer.this);

            if (!connectionListenerList.isEmpty()) {
                ThreadPool.onMainScheduler(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                            connectionListener.onPrinterConnected(Printer.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onPrinterDisconnect() {
            // A reconnect only starts from a live STATE_CONNECTED with autoReconnect on, budget
            // left and connection.isConnected() true. An autoReconnectCount of 0 never passes,
            // because 0 > 0 is false.
            if (mState == STATE_CONNECTED && autoReconnect
                    && autoReconnectCount > reconnectRetryCount
                    && connection != null
                    && connection.isConnected()) {
                setConnectState(STATE_RE_CONNECTING);
                reconnectRetryCount++;
                connection.connect();
            } else {
                // The final disconnect detaches the read listener and drops this printer from
                // connectedPrinters before notifying listeners, so a listener calling
                // getConnectedPrinters no longer sees it.
                setConnectState(STATE_DISCONNECTED);
                connection.setReadListener(null);

                connectedPrinters.remove(Printer.this);

                if (!connectionListenerList.isEmpty()) {
                    ThreadPool.onMainScheduler(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionListener connectionListener : connectionListenerList.toArray(new ConnectionListener[0])) {
                                connectionListener.onPrinterDisconnect(Printer.this);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Null is ignored. Registration is static and keeps the listener until it is removed.
     */
    public static void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            connectionListenerList.add(connectionListener);
        }
    }


    public static void removeAllConnectionListener() {
        connectionListenerList.clear();
    }

    public static void removeConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            try {
                connectionListenerList.remove(connectionListener);
            } catch (Exception e) {
                KLog.e(TAG, e);
            }
        }
    }

    /**
     * Forwards to KLog.init, which governs logging for every Printer.
     */
    public static void setLogEnable(boolean enable, File file) {
        KLog.init(enable, file);
    }

    /**
     * The context comes from the static PrinterContentProvider.context, so that field must be set
     * before any Printer is built. The order-tracking helper is created here and given this
     * printer.
     */
    public Printer() {
        this.context = PrinterContentProvider.context;
        this.oneTicketOneControl = new OneTicketOneControl(this);
    }

    private PrinterReadDataListener printerReadDataListener;

    public void setPrinterReadDataListener(PrinterReadDataListener printerReadDataListener) {
        this.printerReadDataListener = printerReadDataListener;
    }

    private void setConnectState(int state) {
        this.mState = state;
        KLog.i("STATE = " + mState);
    }


    public OneTicketOneControl getOneTicketOneControl() {
        return oneTicketOneControl;
    }

    public Instruction getCmdSetType() {
        return cmdSetType;
    }

    /**
     * The codes match the probe order in recognizeCmdSet: 0 TSC, 1 CPCL, 2 ESC, 3 ZPL. Any other
     * value gives UNKNOWN, including the -1 that recCmdSet uses when nothing answers.
     */
    public void setCmdSetType(int type) {
        switch (type) {
            case 0: {
                cmdSetType = Instruction.TSC;
            }
            break;
            case 1: {
                cmdSetType = Instruction.CPCL;
            }
            break;
            case 2: {
                cmdSetType = Instruction.ESC;
            }
            break;
            case 3: {
                cmdSetType = Instruction.ZPL;
            }
            break;
            default: {
                cmdSetType = Instruction.UNKNOWN;
            }
            break;
        }
    }

    public void setCmdSetType(Instruction instruction) {
        this.cmdSetType = instruction;
    }

    /**
     * Returns nothing: the new Printer is reachable only through ConnectionListener callbacks, or
     * through getConnectedPrinters once it connects. The runtime type of printerDevice picks the
     * connection class and the key it needs; for example, a WifiPrinterDevice supplies IP and
     * port. Any other type, null included, reports a connect failure at once.
     */
    public static void connect(PrinterDevice printerDevice) {
        Printer printer = new Printer();
        Context context = printer.context;
        printer.printerDevice = printerDevice;

        if (printerDevice instanceof BluetoothPrinterDevice) {
            BluetoothPrinterDevice device = ((BluetoothPrinterDevice) printerDevice);
            KLog.i(TAG, "connectByBlueTooth " + printerDevice.getPrinterName());

            printer.connect(new BluetoothConnection(context, device.getBluetoothDevice().getAddress(), printer.connectionListener));
        } else if (printerDevice instanceof UsbPrinterDevice) {
            KLog.i(TAG, "connectByUsb " + printerDevice.getPrinterName());

            UsbDevice usbDevice = ((UsbPrinterDevice) printerDevice).getUsbDevice();
            printer.connect(new UsbConnection(context, usbDevice, printer.connectionListener));
        } else if (printerDevice instanceof UsbAccessoryPrinterDevice) {
            KLog.i(TAG, "connectByUsb " + printerDevice.getPrinterName());

            UsbAccessory usbAccessory = ((UsbAccessoryPrinterDevice) printerDevice).getUsbAccessory();
            printer.connect(new UsbAccessoryConnection(context, usbAccessory, printer.connectionListener));
        } else if (printerDevice instanceof WifiPrinterDevice) {
            WifiPrinterDevice tcpDevice = (WifiPrinterDevice) printerDevice;
            KLog.i(TAG, "connectByTcp " + tcpDevice.getIp() + ":" + tcpDevice.getPort());

            printer.connect(new WifiConnection(context, tcpDevice.getIp(), tcpDevice.getPort(), printer.connectionListener));
        } else if (printerDevice instanceof SerialPortPrinterDevice) {
            SerialPortPrinterDevice serialPortDevice = (SerialPortPrinterDevice) printerDevice;
            KLog.i(TAG, "connectBySerial " + serialPortDevice.getPath() + "  " + serialPortDevice.getBaudRate());

            printer.connect(new SerialPortPrinterConnection(context, serialPortDevice.getPath(), serialPortDevice.getBaudRate(), printer.connectionListener));
        } else {
            KLog.e(TAG, "invalid device");
            printer.connectionListener.onPrinterConnectFail();
        }
    }

    /**
     * 连接打印机
     *
     * @param connection 连接
     */
    private synchronized void connect(BaseConnection connection) {
        // Check whether connection is null.
        if (connection == null) {
            KLog.e("Printer Connection is null.");
            connectionListener.onPrinterConnectFail();
            return;
        }

        // Check whether connection is connected.
        if (connection.isOpen()) {
            KLog.i("Printer is already connected, cancel connect.");
            connectionListener.onPrinterConnectFail();
            return;
        }

        // Check whether a same printer is connected.
        if (isConnected(printerDevice)) {
            // isConnected(printerDevice) scans the static list, so a device already held by
            // another Printer instance is refused. The failure goes to listeners carrying this new
            // printer.
            KLog.i(String.format(Locale.US, "This printer (%s) is already connected.", printerDevice.getPrinterName()));
            connectionListener.onPrinterConnectFail();
            return;
        }

        // Connect printer.
        try {
            KLog.i(TAG, "connect");

            // The state moves to CONNECTING before connect(), so a failure reported by the
            // connection takes the non-retry branch of onPrinterConnectFail. The field is assigned
            // before connect() because the success callback reads connection.
            setConnectState(STATE_CONNECTING);
            this.connection = connection;
            this.connection.connect();
        } catch (Exception e) {
            KLog.e(TAG, e);
            // onPrinterConnectFail has already set STATE_DISCONNECTED here, since the state was
            // CONNECTING; the next line sets it again.
            connectionListener.onPrinterConnectFail();
            setConnectState(STATE_DISCONNECTED);
        }
    }

    /**
     * 获取连接的所有PrinterDevice
     */
    public static List<Printer> getConnectedPrinters() {
        // Returns the live static list, not a copy, so it changes as printers connect and
        // disconnect.
        return connectedPrinters;
    }


    /**
     * The count is not checked: 0 or less stops every retry even when autoReConnect is true. The
     * retry counter is not reset here.
     */
    public void setAutoReConnect(boolean autoReConnect, int reconnectCount) {
        this.autoReconnect = autoReConnect;
        this.autoReconnectCount = reconnectCount;
    }

    /**
     * Probes each command set in turn with its status query, and the first one that gets any reply
     * wins. Example: the TSPL query gets no reply within the default 500 timeout but CPCL answers,
     * so index 1 is stored as CPCL and passed to callback.
     */
    public void recognizeCmdSet(RecognizeCmdSetCallback callback) {
        List<byte[]> cmdList = new ArrayList<>();
        cmdList.add(Tspl.getPrinterStatusBytes());
        cmdList.add(Cpcl.getPrinterStatusBytes());
        cmdList.add(Esc.getPrinterStatusBytes());
        cmdList.add(Zpl.getPrinterStatusBytes());

        recCmdSet(cmdList, 0, callback);
    }

    private void recCmdSet(List<byte[]> cmdList, int index, RecognizeCmdSetCallback callback) {
        // Running past the last probe means none answered, so cmdSetType becomes UNKNOWN and the
        // callback gets -1.
        if (index >= cmdList.size()) {
            setCmdSetType(-1);
            if (callback != null) {
                callback.recognize(-1);
            }
            return;
        }
        byte[] cmd = cmdList.get(index);
        // Each probe is sent from inside the previous response, so probes never overlap. When not
        // connected, every print answers null at once, so all four fall through synchronously and
        // the callback gets -1 before recognizeCmdSet returns.
        print(cmd, new PrinterResponse<byte[]>() {
            @Override
            public void onPrinterResponse(byte[] response) {
                if (response != null) {
                    setCmdSetType(index);
                    if (callback != null) {
                        callback.recognize(index);
                    }
                } else {
                    recCmdSet(cmdList, index + 1, callback);
                }
            }
        });
    }


    /**
     * A fire-and-forget write. Null or empty data returns silently, and an unconnected printer
     * returns with only a log line. An IOException from the write reaches the caller.
     */
    public void print(byte[] data) throws IOException {

        if (data == null || data.length == 0) {
            return;
        }

        if (isConnected()) {
            connection.write(data);
        } else {
            KLog.e("Printer not connected");
        }
    }

    /**
     * Delegates to the OneTicketOneControl created in the constructor; the callback receives a
     * PrintStatus rather than raw bytes.
     */
    public void printWithOrderTracking(byte[] data, PrinterResponse<PrintStatus> callback) throws IOException {
        if (oneTicketOneControl != null) {
            oneTicketOneControl.print(data, callback);
        } else {
            KLog.e("OneTicketOneControl not initialized");
        }
    }

    /**
     * Same as the overload above, but passes an explicit timeout in milliseconds to the tracker.
     */
    public void printWithOrderTracking(byte[] data, long timeoutMillis, PrinterResponse<PrintStatus> callback) throws IOException {
        if (oneTicketOneControl != null) {
            oneTicketOneControl.print(data, timeoutMillis, callback);
        } else {
            KLog.e("OneTicketOneControl not initialized");
        }
    }


    /**
     * Uses a read timeout of 500 and does not wait on the write result.
     */
    public void print(byte[] data, PrinterResponse<byte[]> response) {
        print(data, 500, response);
    }

    public void print(byte[] data, int printerReadTimeOut, PrinterResponse<byte[]> response) {
        print(data, printerReadTimeOut, false, response);
    }

    /**
     * Null or empty data, or a printer that is not connected, answers null at once, so a caller
     * waiting on response is not left waiting.
     */
    public void print(byte[] data, int printerReadTimeOut, boolean writeWaitResult, PrinterResponse<byte[]> response) {
        if (data == null || data.length == 0) {
            if (response != null) {
                response.onPrinterResponse(null);
            }
            return;
        }

        if (isConnected()) {
            // The connection handles the write and the reply read through a RawCommand carrying
            // the timeout and wait flag. response is passed on unchanged, including null.
            connection.sendCommand(new RawCommand(data, printerReadTimeOut, writeWaitResult), response);
        } else {
            KLog.e("Printer not connected");
            if (response != null) {
                response.onPrinterResponse(null);
            }
        }
    }

    /**
     * Returns the bytes the connection accepted. It returns null for a missing, recycled or empty
     * bitmap, or for an unconnected printer. A null config falls back to a default PrinterConfig.
     */
    public byte[] print(Bitmap bitmap, int threshold, PrinterConfig config) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }

        if (config == null) {
            config = new PrinterConfig();
        }

        if (isConnected()) {
            List<Cmd> list = BitmapCommandBuilder.build(config, bitmap, threshold);

            ByteArrayOutputStream written = new ByteArrayOutputStream();

            // Each Cmd is written separately. A chunk whose writeBytes returns false is left out
            // of the result, but later chunks are still sent, so the returned array can be shorter
            // than the full job, or empty if every write fails.
            for (Cmd cmd : list) {
                byte[] bytes = cmd.getBytes();

                if (connection.writeBytes(bytes)) {
                    written.write(bytes, 0, bytes.length);
                }
            }
            return written.toByteArray();
        }

        KLog.e("Printer not connected");
        return null;
    }

    public void printSelfTestPage(Instruction instruction) {
        // With a null response, nothing waits for or reads a reply.
        print(new SelfTestCommand(instruction).getBytes(), null);
    }


    public void getPrinterModel(Instruction instruction, PrinterResponse<String> response) {
        // Does nothing when not connected or when response is null. It calls response only for a
        // non-null reply, so a timeout produces no callback. The bytes are decoded with the
        // platform default charset.
        if (isConnected() && response != null) {
            print(new ModelQueryCommand(instruction).getBytes(), new PrinterResponse<byte[]>() {
                @Override
                public void onPrinterResponse(byte[] data) {
                    if (data != null) {
                        response.onPrinterResponse(new String(data));
                    }
                }
            });
        }
    }

    /**
     * 查询打印机型号
     */
    public void getPrinterModel(PrinterResponse<String> response) {

        // Tries ESC and TSC model queries alternately, three times each, waiting 550 between sends
        // and stopping at the first reply, so the worst case is about 3.3 seconds. response must
        // be non-null and is called once: with the model, or with an empty string when not
        // connected, on interruption, or when all six queries go unanswered.
        if (isConnected()) {
            ThreadPool.submit(new Runnable() {
                // Written by the reply callback on another thread and read by the polling loop,
                // hence volatile.
                private volatile String model;

                @Override
                public void run() {
                    try {
                        PrinterResponse<byte[]> pr = new PrinterResponse<byte[]>() {
                            @Override
                            public void onPrinterResponse(byte[] data) {
                                if (data != null) {
                                    model = new String(data);
                                }
                            }
                        };
                        ModelQueryCommand escCommand = new ModelQueryCommand(Instruction.ESC);
                        ModelQueryCommand tscCommand = new ModelQueryCommand(Instruction.TSC);
                        ModelQueryCommand[] commands = new ModelQueryCommand[]{
                                escCommand, tscCommand,
                                escCommand, tscCommand,
                                escCommand, tscCommand,
                        };
                        for (ModelQueryCommand command : commands) {
                            connection.sendCommand(command, pr);
                            Thread.sleep(550);

                            if (model != null) {
                                response.onPrinterResponse(model);
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        KLog.e(TAG, e);
                    }
                    // Reached after all attempts fail or after an interrupt. It runs on the
                    // ThreadPool thread, unlike the not-connected case below, which answers on the
                    // caller's thread.
                    response.onPrinterResponse("");
                }
            });
        } else {
            response.onPrinterResponse("");
        }
    }


    public void getPrinterStatus(Instruction instruction, PrinterResponse<PrinterState> callback) {
        // Defaults the reply timeout to 500.
        getPrinterStatus(instruction, 500, callback);
    }

    public void getPrinterStatus(Instruction instruction, int timeOut, PrinterResponse<PrinterState> callback) {
        // callback must be non-null. It gets null when not connected, when no reply arrives, or
        // when StatusQueryCommand.parseState cannot build a state from the reply.
        if (isConnected()) {
            print(new StatusQueryCommand(instruction).getBytes(), timeOut, new PrinterResponse<byte[]>() {
                @Override
                public void onPrinterResponse(byte[] data) {
                    PrinterState state = StatusQueryCommand.parseState(data, instruction);
                    if (data != null && state != null) {
                        callback.onPrinterResponse(state);
                    } else {
                        callback.onPrinterResponse(null);
                    }
                }
            });
        } else {
            callback.onPrinterResponse(null);
        }
    }

    /**
     * Probes ESC, TSC, CPCL and ZPL in that order, with a 200 status timeout and a 300 sleep for
     * each, so the worst case is about 1.2 seconds. The first set whose status parses is stored
     * through setCmdSetType and returned. response is called once on the ThreadPool thread, with
     * UNKNOWN if none answered or an exception stopped the loop.
     */
    public void getPrinterInstruction(PrinterResponse<Instruction> response) {
        ThreadPool.submit(new Runnable() {
            // Set by the status callback on another thread and polled after each sleep; volatile
            // makes the write visible to the loop.
            private volatile boolean ok = false;
            private volatile Instruction inst = Instruction.UNKNOWN;
            private final PrinterResponse<PrinterState> statePrinterResponse = new PrinterResponse<PrinterState>() {
                @Override
                public void onPrinterResponse(PrinterState data) {
                    if (data != null) {
                        ok = true;
                    }
                }
            };

            @Override
            public void run() {
                try {
                    Instruction[] instructions = new Instruction[]{
                            Instruction.ESC, Instruction.TSC, Instruction.CPCL, Instruction.ZPL,
                    };
                    for (Instruction ins : instructions) {
                        getPrinterStatus(ins, 200, statePrinterResponse);
                        Thread.sleep(300);
                        if (ok) {
                            setCmdSetType(ins);
                            inst = ins;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.onPrinterResponse(inst);
            }
        });
    }

    /**
     * 断开打印机连接
     */
    public void disconnect() {
        // Acts only on an open connection. This call leaves mState and connectedPrinters alone;
        // they change only in onPrinterDisconnect.
        if (isConnected()) {
            KLog.i("Manual disconnect printer.");
            connection.disconnect();
        }
    }


    public PrinterDevice getPrinterDevice() {
        return printerDevice;
    }


    /**
     * Returns null when not connected.
     */
    public ConnectType getConnectType() {
        if (isConnected()) {
            return connection.getConnectType();
        } else {
            return null;
        }
    }

    /**
     * 打印机是否已连接
     */
    public boolean isConnected() {
        // Reflects only the connection's open flag and does not consult mState, so a printer in
        // STATE_RE_CONNECTING counts as connected if its connection is open.
        return connection != null && connection.isOpen();
    }

    /**
     * 查询该设备是否已连接
     *
     * @param printerDevice 查询列表中是否含有该设备
     * @return 如果列表中有一致的则返回true.否则false.
     */
    public boolean isConnected(PrinterDevice printerDevice) {
        // Devices match only when their classes are equal. The key is then type-specific:
        // Bluetooth address, USB device name, accessory toString(), serial path, or Wi-Fi IP
        // together with port. A device without its key matches none, so its connect fails where
        // its connection checks it.
        for (Printer connectedPrinter : connectedPrinters) {//先获取类型，通过类型来判断
            // The class check comes first, so the casts of connectedPrinter's device below always
            // match the argument's type. The list is static, so this finds devices held by any
            // Printer instance, not only this one.
            if (printerDevice.getClass() == connectedPrinter.getPrinterDevice().getClass()) {
                if (printerDevice instanceof BluetoothPrinterDevice) {//蓝牙设备
                    String address = ((BluetoothPrinterDevice) printerDevice).getBluetoothDevice().getAddress();
                    String connectedAddress = ((BluetoothPrinterDevice) connectedPrinter.getPrinterDevice()).getBluetoothDevice().getAddress();
                    if (address.equals(connectedAddress)) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbPrinterDevice) {
                    UsbDevice usbDevice = ((UsbPrinterDevice) printerDevice).getUsbDevice();
                    String connectedDeviceName = ((UsbPrinterDevice) connectedPrinter.getPrinterDevice()).getUsbDevice().getDeviceName();
                    if (usbDevice != null && usbDevice.getDeviceName().equals(connectedDeviceName)) {
                        return true;
                    }
                } else if (printerDevice instanceof UsbAccessoryPrinterDevice) {
                    UsbAccessory usbAccessory = ((UsbAccessoryPrinterDevice) printerDevice).getUsbAccessory();
                    String connectedUsbAccessory = ((UsbAccessoryPrinterDevice) connectedPrinter.getPrinterDevice()).getUsbAccessory().toString();
                    if (usbAccessory != null && usbAccessory.toString().equals(connectedUsbAccessory)) {
                        return true;
                    }
                } else if (printerDevice instanceof SerialPortPrinterDevice) {
                    String path = ((SerialPortPrinterDevice) printerDevice).getPath();
                    String connectedPath = ((SerialPortPrinterDevice) connectedPrinter.getPrinterDevice()).getPath();
                    if (path != null && path.equals(connectedPath)) {
                        return true;
                    }
                } else if (printerDevice instanceof WifiPrinterDevice) {
                    String ip = ((WifiPrinterDevice) printerDevice).getIp();
                    String connectedIp = ((WifiPrinterDevice) connectedPrinter.getPrinterDevice()).getIp();
                    int port = ((WifiPrinterDevice) printerDevice).getPort();
                    int connectedPort = ((WifiPrinterDevice) connectedPrinter.getPrinterDevice()).getPort();
                    if (ip != null && ip.equals(connectedIp) && port == connectedPort) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    ///////////////////
    // Wifi
    ///////////////////
    public static void setPrinterNetwork(String ip, String newIp, String gateway, String netmask, PrinterResponse<Boolean> response) {
        // A null or empty ip returns without calling response.
        if (ip == null || ip.isEmpty()) {
            return;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Opens a plain TCP client to port 9100 at the printer's current address. newIp is
                // sent only when it differs from ip, and gateway and netmask only when non-empty,
                // in that order. ret becomes true only if every write finished without an
                // exception, and the client is closed in finally either way.
                TcpClient tcpClient = new TcpClient(ip, 9100);
                boolean ret = false;
                if (tcpClient.connect(null)) {
                    try {
                        if (!TextUtils.isEmpty(newIp) && !ip.equals(newIp)) {
                            tcpClient.write(NetworkConfigCommands.ipCommand(newIp));
                        }

                        if (!TextUtils.isEmpty(gateway)) {
                            tcpClient.write(NetworkConfigCommands.gatewayCommand(gateway));
                        }
                        if (!TextUtils.isEmpty(netmask)) {
                            tcpClient.write(NetworkConfigCommands.netmaskCommand(netmask));
                        }
                        ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        tcpClient.disconnect();
                    }
                } else {
                    KLog.e("error connect " + ip + ":9100");
                }
                if (response != null) {
                    // Called on the ThreadPool thread, with false when the connection or a write
                    // failed.
                    response.onPrinterResponse(ret);
                }
            }
        });
    }


    public static void setPrinterNetworkUdp(String mac, String ip, String gateway, String netmask) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();

                    if (!TextUtils.isEmpty(ip)) {
                        udpClient.send("255.255.255.255", 3000, new SetIpCommand(mac, ip).getBytes());
                    }

                    if (!TextUtils.isEmpty(gateway)) {
                        udpClient.send("255.255.255.255", 3000, new SetGatewayCommand(mac, gateway).getBytes());
                    }

                    if (!TextUtils.isEmpty(netmask)) {
                        udpClient.send("255.255.255.255", 3000, new SearchCommand(mac, netmask).getBytes());
                    }
                    udpClient.send("255.255.255.255", 3000, new RebootCommand(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }

    /**
     * Sends the DHCP switch, then the timeout, then a reboot, each by UDP broadcast to port 3000
     * and addressed by mac.
     */
    public static void setPrinterNetworkDhcp(String mac, boolean enable, int timeout) {

        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();
                    udpClient.send("255.255.255.255", 3000, new DhcpEnableCommand(mac, enable).getBytes());
                    // The cast keeps only the low 8 bits of timeout: 200 becomes -56 as a signed
                    // byte, and 256 becomes 0.
                    udpClient.send("255.255.255.255", 3000, new DhcpTimeoutCommand(mac, (byte) timeout).getBytes());
                    udpClient.send("255.255.255.255", 3000, new RebootCommand(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }

    /**
     * Broadcasts a single reboot command for mac on UDP port 3000; errors are only logged.
     */
    public static void setPrinterRebootUdp(String mac) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UdpClient udpClient = new UdpClient();
                    udpClient.send("255.255.255.255", 3000, new RebootCommand(mac).getBytes());
                } catch (Exception e) {
                    KLog.e(TAG, e);
                }
            }
        });
    }
}
