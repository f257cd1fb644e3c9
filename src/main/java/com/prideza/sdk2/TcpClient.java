/*
 * Keeps one TCP connection to a host and port. connect opens it lazily and starts a pooled reader
 * thread that hands each received chunk to the listener. write sends on the shared output stream,
 * and disconnect closes the stream and socket and clears both fields, so the next connect opens a
 * fresh socket.
 */
package com.prideza.sdk2;

import android.util.Log;

import com.prideza.sdk2.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient {

    public String host;
    public Socket socket;
    public OutputStream outputStream;
    public int port;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connect(PrinterResponse<byte[]> listener) {
        // An existing open, connected socket is reused and reported as success without starting a
        // second reader.
        if (null == socket || socket.isClosed() || !socket.isConnected()) {
            try {
                socket = new Socket(host, port);
                // Disables Nagle batching so small command packets go out immediately.
                socket.setTcpNoDelay(true);
                outputStream = socket.getOutputStream();

                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reading ends at the end of the stream, when disconnect closes the
                            // socket, which makes read throw, or when socket has been set to null.
                            if(socket != null && listener != null){
                                InputStream inputStream = socket.getInputStream();
                                byte[] bytes = new byte[1024];
                                int size;
                                while((size = inputStream.read(bytes, 0, bytes.length)) != -1) {
                                    // Only the bytes actually read are copied, e.g. 300 of the
                                    // 1024-byte buffer, so the listener never sees stale tail
                                    // data.
                                    listener.onPrinterResponse(Arrays.copyOfRange(bytes, 0, size));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Success means only that the socket opened; with a null listener the reader
                // thread exits without reading.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                outputStream.close();
                socket.close();
                // The fields are cleared only when both closes succeed; an IOException leaves them
                // set.
                outputStream = null;
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void write(byte[] data) throws IOException {
        // Does nothing, with no error, when not connected or when the data is null or empty.
        if (socket != null && data != null && data.length > 0 && outputStream != null) {
            Log.d("TcpClient", String.format("write %d bytes", data.length));
            outputStream.write(data);
        }
    }
}
