/*
 * A TCP client that connects on a worker thread under a caller-supplied timeout. After connecting,
 * it delivers received bytes to a DataListener from its own read thread and reports peer-side
 * closes through a CloseListener. connect publishes the streams and starts the read loop, send
 * writes on the caller's thread, and close tears down the streams, socket and port together. The
 * read loop checks dataListener on every chunk, so a listener set after connect misses chunks read
 * before it.
 */
package com.zenlavik.download;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {
    
    public interface CloseListener {
        void onClosed();
    }
    
    public interface DataListener {
        void onData(byte[] buffer, int offset, int length);
    }
    
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private CloseListener listener;
    /**
     * Whether the connection is still live. The read loop passes it to close, so a socket already
     * closed by disconnect does not fire CloseListener a second time.
     */
    private boolean connected;
    private DataListener dataListener;
    private int port;
    
    /**
     * report decides whether CloseListener fires, and disconnect passes false. It is synchronized
     * so a close from the read thread and an explicit disconnect do not interleave.
     */
    private synchronized void close(boolean report) {
        connected = false;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            socket = null;
        }
        // getPort reports 0 from here on.
        port = 0;
        if (report && listener != null)
            listener.onClosed();
    }
    
    private void startReadLoop() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    int size = 4096;
                    int count;
                    byte[] buffer = new byte[size];
                    InputStream in;
                    // The loop ends once close has set inputStream to null. A close between the
                    // check and the read ends the read on the closed stream instead.
                    while ((in = inputStream) != null) {
                        count = in.read(buffer, 0, buffer.length);
                        if (count > 0) {
                            if (dataListener != null)
                                dataListener.onData(buffer, 0, count);
                            // The buffer grows by 4096 bytes whenever a read fills it; for
                            // example, a full 4096-byte read makes the next buffer 8192 bytes.
                            // Otherwise the same array is reused, so a listener must copy any data
                            // it keeps beyond onData.
                            if (count >= size) {
                                size += 4096;
                                buffer = new byte[size];
                            }
                        } else {
                            // A non-positive count means the peer ended the stream. close reports
                            // it only while still connected, and clearing inputStream ends the
                            // loop.
                            close(connected);
                        }
                    }
                } catch (IOException ex) {
                    // A SocketException, including the one a blocking read throws when disconnect
                    // closes the socket, triggers a close that reports only if still connected.
                    // Other I/O errors are only logged, and the thread ends without closing.
                    if (ex instanceof SocketException)
                        close(connected);
                    else
                        ex.printStackTrace();
                }
            }
        }).start();
    }
    
    public String setDataListener(DataListener listener) {
        dataListener = listener;
        return null;
    }
    
    public void disconnect() {
        close(false);
    }
    
    public void setCloseListener(CloseListener listener) {
        this.listener = listener;
    }
    
    /**
     * Blocks the caller for up to timeoutSec while a worker opens the socket; the local connected
     * shadows the field and serves only as the return value. The worker publishes the streams only
     * when result is not cancelled; otherwise it disconnects. On an IOException it resets state
     * with disconnect and reports fail only if result was not cancelled.
     */
    public boolean connect(final String host, final int port, int timeoutSec)
    {
        boolean connected = false;
        final BaseResult result = new BaseResult();
        (new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    socket = new Socket(host, port);
                    if (!result.isCancelled())
                    {
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        // The streams and port are set before connected and before the read loop
                        // starts, so the loop's first check finds inputStream non-null.
                        SocketClient.this.port = port;
                        SocketClient.this.connected = true;
                        startReadLoop();
                        result.success();
                    }
                    else
                    {
                        disconnect();
                    }
                }
                catch (IOException ex)
                {
                    disconnect();
                    if (!result.isCancelled())
                    {
                        result.fail();
                    }
                }
            }
        })).start();
        result.await(timeoutSec);
        if (result.isSuccess())
        {
            connected = true;
        }
        else if (result.isTimeout())
        {
            Log.w("FNSocket", "failed to connect to " + host + " (port " + port + ") timeout (" + timeoutSec + " sec)");
        }
        else
        {
            Log.w("FNSocket", "failed to connect to " + host + " (port " + port + ")");
        }
        return connected;
    }
    
    /**
     * Writes and flushes on the caller's thread. It returns false when there is no output stream
     * or an IOException occurs, and a failed write leaves the socket open.
     */
    public boolean send(byte[] buffer, int offset, int length)
    {
        boolean sent = false;
        if (outputStream != null)
        {
            try
            {
                outputStream.write(buffer, offset, length);
                outputStream.flush();
                sent = true;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return sent;
    }
    
    /**
     * The port of the live connection, or 0 before connect and after close.
     */
    public int getPort()
    {
        return port;
    }
    
}
