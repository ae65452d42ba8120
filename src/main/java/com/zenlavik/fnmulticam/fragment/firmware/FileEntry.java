/*
 * Wraps one FirmwareInfo as a list row. MediaPagerAdapter reads info directly and tracks selection
 * by the identity of this object.
 */
package com.zenlavik.fnmulticam.fragment.firmware;

import com.zenlavik.update.firmware.model.FirmwareInfo;

/**
 * One row of a firmware page.
 */
public class FileEntry {
    final FirmwareInfo info;

    public FileEntry(FirmwareInfo info) {
        this.info = info;
    }
}
