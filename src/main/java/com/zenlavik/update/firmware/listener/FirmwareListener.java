/*
 * Callbacks for a firmware check. FirmwareChecker calls onStart, then onFirmwareInfo with isNewest
 * true only for the first entry, then onComplete; on failure it calls onError with doRetry false.
 * It never calls onProgress, onCancel or onRetry.
 */
package com.zenlavik.update.firmware.listener;

import com.zenlavik.update.firmware.model.FirmwareError;
import com.zenlavik.update.firmware.model.FirmwareInfo;

/**
 * What a FirmwareChecker reports while it checks: start, progress, each firmware found, errors
 * (and whether it retries), the end or a cancel.
 */
public interface FirmwareListener {
    void onStart();

    void onProgress(long position);

    void onFirmwareInfo(boolean isNewest, FirmwareInfo firmwareInfo);

    void onError(boolean doRetry, FirmwareError error);

    void onComplete();

    void onCancel();

    void onRetry();
}
