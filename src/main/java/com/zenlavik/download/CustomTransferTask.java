/*
 * Shares one ended flag between a watcher thread and callers of stop, both going through the
 * synchronized end method, so exactly one final state reaches the listener whichever side gets
 * there first. The call order is configure, then prepare, then start; stop may come at any time
 * after configure.
 */
package com.zenlavik.download;

import android.content.Context;

import com.zenlavik.connection.ConnectionManager;

import java.io.File;

/**
 * A download into a file that something else writes, such as a camera's own transfer. The task
 * readies the file, then watches it grow every 100 ms and reports DOWNLOADED once it reaches the
 * size given to start (a size of -1 only ends with stop). States reach the listener on the main
 * thread.
 */
public class CustomTransferTask {

    public enum CustomTransferState {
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

    public interface CustomTransferListener {
        void onStatus(CustomTransferTask task, Object source, long current, long total, CustomTransferState status);
    }

    private final CustomTransferListener listener;
    private Object tag;
    private File file;
    /**
     * -1 until start sets it; a negative total never passes the size check in end.
     */
    private long total = -1;
    /**
     * Set once a final state is reported, which also ends the watch.
     */
    private boolean ended = false;

    public CustomTransferTask(Context context, CustomTransferListener listener) {
        this.listener = listener;
    }

    /**
     * Each state is posted with the values captured now, so the main thread sees the length as it
     * was when reported.
     */
    private void notifyState(final long current, final long total, final CustomTransferState state) {
        if (listener != null) {
            ConnectionManager.runOnMain(new Runnable() {
                public void run() {
                    listener.onStatus(CustomTransferTask.this, tag, current, total, state);
                }
            });
        }
    }

    /**
     * Returns this so configure can be chained into prepare or start.
     */
    public CustomTransferTask configure(Object tag, File file) {
        this.tag = tag;
        this.file = file;
        return this;
    }

    /**
     * Creates the folder and removes an old file. A failure is reported as well as returned.
     */
    public boolean prepare() {
        File folder = file.getParentFile();
        // mkdirs runs only when the folder is missing; a failure there is reported through the
        // listener as well.
        if (!folder.exists() && !folder.mkdirs()) {
            notifyState(0, -1, CustomTransferState.DOWNLOAD_FILE_CREATE_FAIL);
            return false;
        }
        if (file.exists()) {
            // Removing an old file makes the watched length start from 0 instead of a stale size.
            file.delete();
        }
        return true;
    }

    public void start(long size) {
        // Set before the thread starts so its first check already sees the size.
        total = size;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Each round first asks end whether the file reached total; only while it has
                    // not is DOWNLOADING sent, then the thread sleeps 100 ms. With start(1000),
                    // lengths 0, 400 and 900 are reported as progress, and a length of 1000 or
                    // more ends with DOWNLOADED.
                    while (!end(CustomTransferState.DOWNLOADED, false)) {
                        notifyState(file.length(), total, CustomTransferState.DOWNLOADING);
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {}
            }
        }).start();
    }

    /**
     * Reports state as final unless a final state came first or, without force, the file has not
     * reached its size yet. Returns whether the task has ended.
     */
    private synchronized boolean end(CustomTransferState state, boolean force) {
        // force skips the size check, so stop ends the task even with total -1 or a short file;
        // once ended, every later call only returns true.
        if (!ended && (force || (total >= 0 && file.length() >= total))) {
            ended = true;
            notifyState(file.length(), total, state);
        }
        return ended;
    }

    /**
     * Ends with DOWNLOAD_STOP; without keepPartial the file is removed first.
     */
    public synchronized void stop(boolean keepPartial) {
        // The file is removed only while the task is still running, so a late stop never deletes a
        // finished download; once removed, the DOWNLOAD_STOP state reports a length of 0.
        if (!ended && !keepPartial)
            file.delete();
        end(CustomTransferState.DOWNLOAD_STOP, true);
    }
}
