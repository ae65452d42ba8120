package com.zenlavik.update.firmware;

import android.content.Context;

import com.zenlavik.update.firmware.listener.FirmwareListener;

/**
 * Asks the update server which firmware it offers and reports each one to the listener. The
 * server's address comes from a setting; there is no fixed host.
 */
public class FirmwareChecker {
    private final Context context;
    private final FirmwareListener listener;

    public FirmwareChecker(Context context, FirmwareListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts one check on a worker thread.
     *
     * @param type which firmware list to ask for (FirmwareFragment asks for "1")
     */
    public void check(String type) {
        throw new UnsupportedOperationException("pending: Firmware list and app update");
    }
}
