package com.zenlavik.discovery;

import java.io.File;
import java.util.HashMap;

/**
 * TransferCallback
 *
 * Listener interface for transfer events.
 */
public interface TransferCallback {
    void onStatus(int notifyId, HashMap<String, Object> notification);

    void onFileProgress(Object tag, File file, String remotePath, long nWritten, long nTotal, HashMap<String, String> fileInfo, MediaFile status);

    /**
     * Same arguments as onFileProgress, in the same order, with a success flag added before
     * status.
     */
    void onFileComplete(Object tag, File file, String remotePath, long nWritten, long nTotal, HashMap<String, String> fileInfo, boolean success, MediaFile status);

    void onDisconnected();
}
