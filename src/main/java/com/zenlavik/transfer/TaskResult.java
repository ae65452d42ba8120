/*
 * Adds a MediaFile status, read by getStatus, to the outcome that BaseResult tracks.
 */
package com.zenlavik.transfer;

import com.zenlavik.discovery.MediaFile;
import com.zenlavik.download.BaseResult;

public class TaskResult extends BaseResult {
    private MediaFile status;

    public MediaFile getStatus() {
        return status;
    }
}
