/*
 * Provides a Wi-Fi printer connection over TCP on top of BaseConnection. connect checks the host
 * with the IP parser and opens the socket on a pool thread, which publishes the streams to the
 * base class, reports onConnected and starts a once-per-second ping watchdog that disconnects when
 * the host stops answering. Writes from the Android main thread are run on a worker and awaited.
 */
package com.prideza.sdk2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.prideza.sdk2.util.KLog;
import com.prideza.sdk2.util.NetworkUtils;
import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WifiConnection extends BaseConnection {
    public volatile Socket socket;
    public volatile InetAddress inetAddress;
    public volatile SocketAddress socketAddress;
    public String host;
    public int port;
    public static final String TAG = "y";

    public WifiConnection(Context context, String host, int port, ConnectionListenerInternal listener) {
        super(context, listener);
        connectType = ConnectType.WIFI;
        this.host = host;
        this.port = port;
    }

    @Override
    public void connect() {
        super.connect();
        // A null or empty host fails at once on the calling thread, without touching the network.
        if (TextUtils.isEmpty(host)) {
            KLog.e(TAG, "ip is null or empty");
            onConnectFailed();
            return;
        }

        // Only the parse result matters; the 4-byte buffer is discarded and connectSocket resolves
        // host itself.
        if (NetworkUtils.getIP(host, new byte[4])) {
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    openSocket(WifiConnection.this);
                }
            });
        } else {
            KLog.e(TAG, "The IP address is invalid");
            onConnectFailed();
        }
    }

    private void connectSocket() {
        this.socket = new Socket();

        try {
            inetAddress = InetAddress.getByName(host);
            socketAddress = new InetSocketAddress(inetAddress, port);
            // Waits at most 5000 ms for the TCP handshake; a timeout lands in the catch below like
            // any other failure.
            socket.connect(socketAddress, 5000);
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            socket.setKeepAlive(true);
            onConnected();
            startPing(inetAddress.getHostAddress());
        } catch (Exception e) {
            KLog.e(TAG, e);
            // The socket is closed before onConnectFailed, so resources are released before
            // listeners hear of the failure.
            closeSocket();
            onConnectFailed();
        }

    }

    @Override
    public void write(byte[] bytes, int offset, int count) throws IOException {
        // writes issued on the main thread are moved to a worker thread and awaited
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            Future future = ThreadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws IOException {
                    WifiConnection.super.write(bytes, offset, count);
                    // The Boolean result is not used; only completion or the wrapped exception
                    // matters.
                    return isConnected();
                }
            });
            try {
                // Blocks the main thread until the worker's write finishes. A worker IOException
                // arrives wrapped in ExecutionException, is logged and is rethrown to the caller.
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                KLog.e(e.getMessage());
                // Interruptions and non-IO causes are only logged, so the caller returns as if the
                // write succeeded.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
            }
        } else {
            super.write(bytes, offset, count);
        }

    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // Routes through the three-argument overload so the main-thread hand-off applies here too;
        // a null array throws NullPointerException.
        this.write(bytes, 0, bytes.length);
    }


    @Override
    public void closeSocket() {
        // Base resources are released first; the socket field is then nulled in finally even if
        // close throws.
        super.closeSocket();

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, e);
        } finally {
            socket = null;
        }

    }

    public static String getTag() {
        return TAG;
    }

    public static void openSocket(WifiConnection wifiConnection) {
        wifiConnection.connectSocket();
    }

    public final void startPing(String ip) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    while(true) {
                        // Sleeps before each check, so the first ping happens about one second
                        // after connecting.
                        Thread.sleep(1000L);
                        if (!isConnected()) {
                            KLog.i("Stop ping thread.");
                            break;
                        }

                        if (!NetworkUtils.isAvailableByPing(ip)) {
                            KLog.e("Failed to ping ip: " + ip);
                            // Rechecked because the connection may have closed while the ping ran,
                            // avoiding a second disconnect.
                            if (isConnected()) {
                                disconnect();
                            }
                            KLog.i("Stop ping thread.");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    KLog.e(WifiConnection.getTag(), e);
                    KLog.i("Stop ping thread.");
                }

            }
        });
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // closeSocket runs after the base disconnect and itself calls the base closeSocket as
        // well.
        this.closeSocket();
    }
}
