package com.prideza.sdk2;

import android.content.Context;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The part every link shares: the streams, the connected flag, a reader thread, and commands that
 * wait for their reply. Bytes that arrive while no command waits go to the read listener.
 */
public abstract class BaseConnection {
    private static final String TAG = "BaseConnection";

    protected Context context;
    protected ConnectType connectType;
    protected volatile InputStream inputStream;
    protected volatile OutputStream outputStream;
    protected volatile boolean connected = false;
    protected ConnectionListenerInternal listener;

    private volatile PrinterResponse<byte[]> readListener;
    /** Serialises commands so that each reply reaches the command that asked for it. */
    private final Object commandLock = new Object();
    /** Guards reply, which is non-null while a command waits for its answer. */
    private final Object replyLock = new Object();
    private ByteArrayOutputStream reply;
    /** Counts connects, so a reader or a lost-link report can tell that a newer link replaced it. */
    private volatile int generation = 0;

    public BaseConnection(Context context, ConnectionListenerInternal listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Subclasses call this first and then open their link; a reconnect closes what is left of the
     * old one without reporting a disconnect.
     */
    public void connect() {
        generation++;
        connected = false;
        closeSocket();
    }

    /**
     * Closes the link on purpose: the owner is told, and since the connection no longer counts as
     * connected, no reconnect follows.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        closeSocket();
        if (listener != null) {
            listener.onPrinterDisconnect();
        }
    }

    public void closeSocket() {
        InputStream in = inputStream;
        OutputStream out = outputStream;
        inputStream = null;
        outputStream = null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, e);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOpen() {
        return connected;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void setReadListener(PrinterResponse<byte[]> readListener) {
        this.readListener = readListener;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * The end of the stream counts as a lost link.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        InputStream in = inputStream;
        if (in == null) {
            throw new IOException("not connected");
        }
        int size = in.read(buffer, offset, count);
        if (size < 0) {
            throw new IOException("end of stream");
        }
        return size;
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int count) throws IOException {
        OutputStream out = outputStream;
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write(bytes, offset, count);
        out.flush();
    }

    /**
     * Returns false when the write failed.
     */
    public boolean writeBytes(byte[] bytes) {
        try {
            write(bytes);
            return true;
        } catch (IOException e) {
            KLog.e(TAG, e);
            return false;
        }
    }

    /**
     * Writes the command on a worker thread and hands the response its reply: the first answer
     * within the command's timeout, or everything until the timeout when the command reads until
     * timeout; null when nothing came or the write failed. Commands run one after another.
     */
    public void sendCommand(final Cmd cmd, final PrinterResponse<byte[]> response) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                byte[] answer = null;
                synchronized (commandLock) {
                    if (response != null) {
                        synchronized (replyLock) {
                            reply = new ByteArrayOutputStream();
                        }
                    }
                    try {
                        write(cmd.getBytes());
                        if (response != null) {
                            answer = awaitReply(cmd.getResponseTimeout(), cmd.isReadUntilTimeout());
                        }
                    } catch (Exception e) {
                        KLog.e(TAG, e);
                    } finally {
                        synchronized (replyLock) {
                            reply = null;
                        }
                    }
                }
                if (response != null) {
                    response.onPrinterResponse(answer);
                }
            }
        });
    }

    private byte[] awaitReply(int timeout, boolean untilTimeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (replyLock) {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0 && (untilTimeout || reply.size() == 0)) {
                replyLock.wait(left);
            }
            return reply.size() > 0 ? reply.toByteArray() : null;
        }
    }

    /**
     * Subclasses call this once the link is open and the streams are set.
     */
    protected void onConnected() {
        connected = true;
        startReader(generation);
        if (listener != null) {
            listener.onPrinterConnected();
        }
    }

    protected void onConnectFailed() {
        connected = false;
        if (listener != null) {
            listener.onPrinterConnectFail();
        }
    }

    private void startReader(final int readerGeneration) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (connected && generation == readerGeneration) {
                        int size = read(buffer);
                        if (size > 0) {
                            onData(Arrays.copyOf(buffer, size));
                        }
                    }
                } catch (IOException e) {
                    if (connected && generation == readerGeneration) {
                        KLog.e(TAG, "link lost: " + e.getMessage());
                        onLinkLost(readerGeneration);
                    }
                }
            }
        });
    }

    private void onData(byte[] data) {
        synchronized (replyLock) {
            if (reply != null) {
                reply.write(data, 0, data.length);
                replyLock.notifyAll();
                return;
            }
        }
        PrinterResponse<byte[]> readListener = this.readListener;
        if (readListener != null) {
            readListener.onPrinterResponse(data);
        }
    }

    /**
     * Reported while still connected, so the owner may reconnect; if it does not, the link ends
     * here.
     */
    private void onLinkLost(int lostGeneration) {
        closeSocket();
        if (listener != null) {
            listener.onPrinterDisconnect();
        }
        if (generation == lostGeneration) {
            connected = false;
        }
    }
}
