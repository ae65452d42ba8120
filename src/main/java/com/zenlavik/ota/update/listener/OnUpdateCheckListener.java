/*
 * UpdateChecker calls these on the main thread: start first, then the firmware and app results and
 * finish, or an error instead of them.
 */
package com.zenlavik.ota.update.listener;

import com.zenlavik.ota.update.info.SoftwareInfo;
import com.zenlavik.update.firmware.model.FirmwareInfo;

/**
 * What an UpdateChecker reports: start and end of the check, a cancel or an error, progress, and
 * the firmware and app releases the server offers.
 */
public interface OnUpdateCheckListener {
    void onCheckStart();

    void onCheckFinish();

    void onCancel();

    void onError();

    void onProgress(long position);

    void onNewFwInfo(boolean success, FirmwareInfo result);

    void onNewSwInfo(boolean isNewVersion, SoftwareInfo result);
}
