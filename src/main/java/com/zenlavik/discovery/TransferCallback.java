package com.zenlavik.discovery;

import java.io.File;
import java.util.HashMap;

/**
 * TransferCallback
 *
 * Listener interface for transfer events.
 */
public interface TransferCallback {
    void onStatus(int status, HashMap<String, Object> extended);

    void onFileProgress(Object id, File file, String remotePath, long nWritten, long nTotal, HashMap<String, String> error, MediaFile extended);

    /**
     * Same arguments as onFileProgress, in the same order, with a success flag added before
     * extended.
     */
    void onFileComplete(Object id, File file, String remotePath, long nWritten, long nTotal, HashMap<String, String> error, boolean success, MediaFile extended);

    void onDisconnected();
}
