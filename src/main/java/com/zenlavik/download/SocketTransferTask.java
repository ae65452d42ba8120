/*
 * Sends or receives one file over a socket connection. configureDownload or configureUpload fills
 * the fields, prepare checks the file system, and start runs sendFile or receiveFile on a new
 * thread. A download is fed by the client's data callback through received, so several threads can
 * touch the task: the client's callback thread, the worker, and whoever calls stop. The
 * synchronized methods and the ended flag route every outcome through end, which closes everything
 * once and reports one final state.
 */
package com.zenlavik.download;

import android.content.Context;

import com.zenlavik.connection.ConnectionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Moves the raw bytes of one file over a TCP connection to host:port. A download appends what
 * arrives to the file, after the bytes already there when resuming, and ends when the size given
 * to start is reached (or, for an unknown size, when the peer closes). An upload sends the whole
 * file and then closes. States reach the listener on the main thread.
 */
public class SocketTransferTask {

    public enum SocketTransferState {
        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_STOP,
        DOWNLOAD_FILE_CREATE_FAIL,
        DOWNLOAD_SOURCE_NOT_FOUND,
        DOWNLOAD_READ_WRITE_ERROR,
        DOWNLOAD_TIMEOUT,
        UPLOADING,
        UPLOADED,
        UPLOAD_STOP,
        UPLOAD_SOURCE_NOT_FOUND,
        UPLOAD_READ_WRITE_ERROR,
        UPLOAD_TIMEOUT
    }

    public interface SocketTransferListener {
        void onStatus(SocketTransferTask task, Object source, long current, long total, SocketTransferState status);
    }

    /**
     * In seconds, passed as is to client.connect.
     */
    private static final int CONNECT_TIMEOUT_SEC = 5;

    private final SocketClient client;
    private final SocketTransferListener listener;
    private boolean upload;
    private String host;
    private int port;
    private Object tag;
    private File file;
    private boolean resume;
    private int bufferSize;
    /**
     * For a download this is the file's length on disk plus what has arrived since; for an upload
     * it is the bytes sent so far.
     */
    private long current;
    /**
     * -1 means unknown until start sets it.
     */
    private long total = -1;
    /**
     * Set once a final state is reported, so a stop and the end of the data report only one.
     */
    private volatile boolean ended = false;
    /**
     * Opened by receiveFile and closed by close; it stays null for uploads.
     */
    private OutputStream output;

    /**
     * A null client makes the task open its own connection.
     */
    public SocketTransferTask(Context context, SocketClient client, SocketTransferListener listener) {
        this.client = client == null ? new SocketClient() : client;
        this.listener = listener;
    }

    /**
     * current and total are passed in as values, so the listener sees the counts from the moment
     * of the call even if more data arrives before the main thread runs it.
     */
    private void notifyState(final long current, final long total, final SocketTransferState state) {
        if (listener != null) {
            ConnectionManager.runOnMain(new Runnable() {
                public void run() {
                    listener.onStatus(SocketTransferTask.this, tag, current, total, state);
                }
            });
        }
    }

    /**
     * Both configure methods return this for chaining and must run before prepare and start;
     * configureUpload leaves resume as it was.
     */
    public SocketTransferTask configureDownload(String host, int port, Object tag, File file, boolean resume, int bufferSize) {
        this.upload = false;
        this.host = host;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.resume = resume;
        this.bufferSize = bufferSize;
        return this;
    }

    public SocketTransferTask configureUpload(String host, int port, Object tag, File file, int bufferSize) {
        this.upload = true;
        this.host = host;
        this.port = port;
        this.tag = tag;
        this.file = file;
        this.bufferSize = bufferSize;
        return this;
    }

    /**
     * Must run before start. It reports a failure to the listener as well as returning false.
     */
    public boolean prepare() {
        if (upload) {
            if (!file.isFile()) {
                notifyState(0, -1, SocketTransferState.UPLOAD_SOURCE_NOT_FOUND);
                return false;
            }
            return true;
        }
        // Missing parent folders are created; if that fails, DOWNLOAD_FILE_CREATE_FAIL is reported
        // with total -1.
        File folder = file.getParentFile();
        if (!folder.exists() && !folder.mkdirs()) {
            notifyState(0, -1, SocketTransferState.DOWNLOAD_FILE_CREATE_FAIL);
            return false;
        }
        // Without resume, an old file is removed so the download starts from 0; with resume it is
        // kept and receiveFile appends after it.
        if (!resume && file.exists()) {
            file.delete();
        }
        return true;
    }

    /**
     * Connects and transfers on a thread of its own. size is the whole file for a download (-1
     * when unknown) and the bytes to send for an upload.
     */
    public void start(final long size) {
        // total is set before the thread starts, so the worker sees the value.
        total = size;
        new Thread(new Runnable() {
            public void run() {
                if (upload)
                    sendFile();
                else
                    receiveFile();
            }
        }).start();
    }

    private void receiveFile() {
        // Locked so that a concurrent stop cannot close the stream while it is being opened.
        synchronized (this) {
            // Counting from the existing length makes a resumed download end at the full size:
            // with 400 KB on disk and total 1000 KB, it reaches DOWNLOADED after 600 KB more.
            current = file.length();
            try {
                // The file is opened in append mode, so the bytes already there are kept.
                output = new BufferedOutputStream(new FileOutputStream(file, true), bufferSize);
            } catch (IOException e) {
                end(SocketTransferState.DOWNLOAD_FILE_CREATE_FAIL);
                return;
            }
        }
        // Both listeners are installed before connect is called.
        client.setDataListener(new SocketClient.DataListener() {
            public void onData(byte[] buffer, int offset, int length) {
                received(buffer, offset, length);
            }
        });
        client.setCloseListener(new SocketClient.CloseListener() {
            public void onClosed() {
                // The peer closing ends a download of unknown size; a known size not reached
                // yet makes it an error.
                end(total < 0 ? SocketTransferState.DOWNLOADED : SocketTransferState.DOWNLOAD_READ_WRITE_ERROR);
            }
        });
        // Any connect failure is reported as DOWNLOAD_TIMEOUT, whatever its cause.
        if (!client.connect(host, port, CONNECT_TIMEOUT_SEC))
            end(SocketTransferState.DOWNLOAD_TIMEOUT);
    }

    private synchronized void received(byte[] buffer, int offset, int length) {
        // Data arriving after a stop or an error is dropped.
        if (ended)
            return;
        try {
            output.write(buffer, offset, length);
        } catch (IOException e) {
            end(SocketTransferState.DOWNLOAD_READ_WRITE_ERROR);
            return;
        }
        current += length;
        // Example: with total 1000 and current 900, a 200-byte chunk makes current 1100 and ends
        // the download; all 200 bytes are already written. With total -1 this branch never ends
        // it, and only the close listener does.
        if (total >= 0 && current >= total)
            end(SocketTransferState.DOWNLOADED);
        else
            notifyState(current, total, SocketTransferState.DOWNLOADING);
    }

    private void sendFile() {
        if (!client.connect(host, port, CONNECT_TIMEOUT_SEC)) {
            end(SocketTransferState.UPLOAD_TIMEOUT);
            return;
        }
        // A bufferSize of 0 or less falls back to 4096 bytes.
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 4096];
        try (InputStream in = new FileInputStream(file)) {
            int len;
            // ended is checked before each chunk, so a stop from another thread takes effect after
            // the current send.
            while (!ended && (len = in.read(buffer)) > 0) {
                if (!client.send(buffer, 0, len)) {
                    end(SocketTransferState.UPLOAD_READ_WRITE_ERROR);
                    return;
                }
                current += len;
                notifyState(current, total, SocketTransferState.UPLOADING);
            }
            // This is also reached after a stop, but end then ignores it because ended is already
            // set.
            end(SocketTransferState.UPLOADED);
        } catch (IOException e) {
            end(SocketTransferState.UPLOAD_READ_WRITE_ERROR);
        }
    }

    private synchronized void close() {
        client.disconnect();
        if (output != null) {
            try {
                // Closing the buffered stream flushes the bytes still held in it to the file.
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the first final state only, after closing the connection and the file.
     */
    private synchronized void end(SocketTransferState state) {
        if (ended)
            return;
        // ended is set before close, so a close listener that disconnect may fire finds it set and
        // returns, and only this state is reported.
        ended = true;
        close();
        notifyState(current, total, state);
    }

    /**
     * Ends the transfer with DOWNLOAD_STOP or UPLOAD_STOP. Without keepPartial a download's file
     * is cut back to partialSize, the part that was there before (deleted when that is 0 or less).
     */
    public synchronized void stop(boolean keepPartial, long partialSize) {
        if (ended)
            return;
        // The file is closed first so its buffered bytes are flushed and the handle is released
        // before it is cut. Example: a 700-byte file with partialSize 400 is cut to 400; a
        // partialSize above the length leaves it unchanged because of min.
        if (!upload && !keepPartial) {
            close();
            if (partialSize <= 0) {
                file.delete();
            } else {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.setLength(Math.min(partialSize, raf.length()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // current is read again so that DOWNLOAD_STOP reports the size left on disk, which is
            // 0 after a delete.
            current = file.length();
        }
        end(upload ? SocketTransferState.UPLOAD_STOP : SocketTransferState.DOWNLOAD_STOP);
    }
}
